package com.privaza.gp.june.all.channel.adsprinkle.callback;

/**
 * 自家广告的事件, layout 为 "full" 或 "banner"
 */
public interface SprinkleCallback {
    /** 点击 */
    void reportShow(String layout, String filename);

    /** 展示完毕关闭 */
    void reportShow(String layout);

    /** 图片已缓存, 可以展示 */
    void reportClick(String layout);

    /** 请求广告列表失败 */
    void reportShow();

    /** 没有可展示的广告 */
    void reportClick();

    /** 展示 */
    void reportClick(String layout, String filename);
}
