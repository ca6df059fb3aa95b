/*
 * Maps a Unity Ads error to a report code by its enum position plus one, so the first constant
 * gives 1 and 0 never occurs.
 */
package com.privaza.gp.june.all.cache;

import com.unity3d.ads.UnityAds;

/**
 * Unity 广告错误转换为上报用的错误码
 */
public class ErrorMapper {
    private static ErrorMapper instance = null;

    public static ErrorMapper getInstance() {
        if (instance == null) {
            instance = new ErrorMapper();
        }
        return instance;
    }

    public int getErrorCode(UnityAds.UnityAdsError error) {
        return error.ordinal() + 1;
    }
}
