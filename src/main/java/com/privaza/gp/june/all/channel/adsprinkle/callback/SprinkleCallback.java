package com.privaza.gp.june.all.channel.adsprinkle.callback;

/**
 * 自家广告的事件, layout 为 "full" 或 "banner"
 */
public interface SprinkleCallback {
    /** 点击 */
    void reportClick(String layout, String filename);

    /** 展示完毕关闭 */
    void reportClose(String layout);

    /** 图片已缓存, 可以展示 */
    void reportCached(String layout);

    /** 请求广告列表失败 */
    void reportRequestFailed();

    /** 没有可展示的广告 */
    void reportNoAd();

    /** 展示 */
    void reportShow(String layout, String filename);
}
