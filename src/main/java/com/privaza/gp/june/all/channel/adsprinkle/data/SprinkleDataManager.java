/*
 * A lazily created singleton that builds the house-ad request URL from the configured endpoint
 * plus device query parameters, then parses the reply as JSON. The context given to the first
 * getInstance call is kept, and later contexts are ignored.
 */
package com.privaza.gp.june.all.channel.adsprinkle.data;

import android.content.Context;

import com.common.UrlConfig;
import com.privaza.gp.june.DebugLog;
import com.privaza.gp.june.all.util.DeviceParams;
import com.privaza.gp.june.all.util.HttpUtil;

import org.json.JSONObject;

/**
 * 向服务器请求自家广告列表
 */
public class SprinkleDataManager {
    private static SprinkleDataManager instance = null;
    private Context context;

    private SprinkleDataManager(Context context) {
        this.context = context;
    }

    public static SprinkleDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new SprinkleDataManager(context);
        }
        return instance;
    }

    /**
     * Runs a blocking HTTP GET, so call it off the main thread. Any failure gives an empty
     * JSONObject instead of an exception; that includes HttpUtil's empty reply, which is not valid
     * JSON.
     */
    public JSONObject fetchSprinkleData(boolean isLandscape, String packages) {
        String url = UrlConfig.getInstance().getURL_REQ_FULLAD() + "?"
                + DeviceParams.buildInfoString(context, isLandscape, packages);
        try {
            return new JSONObject(HttpUtil.get(url));
        } catch (Exception e) {
            DebugLog.logException(e);
            return new JSONObject();
        }
    }
}
