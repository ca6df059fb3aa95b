package com.privaza.gp.june.all.callback;

/**
 * 广告展示结果回调, 参数为广告类型值(PopConfig.AdType.value)
 */
public interface AdCallback {
    /**
     * The tests receive 0 for interstitials, 1 for video and 2 for banners.
     */
    void onLimit(int adTypeValue);

    void onPlaying(int adTypeValue);

    void onNoData(int adTypeValue);

    void onFail(int adTypeValue);

    void onSuccess(int adTypeValue);
}
