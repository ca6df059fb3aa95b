// Stand-in for the Unity Ads SDK, which this build cannot fetch: only the members the SDK calls.
// initialize with a game id makes every placement ready (reported on the main looper); a show starts and completes.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, INITIALIZE_FAILED, INVALID_ARGUMENT, SHOW_ERROR, INTERNAL_ERROR }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static IUnityAdsListener listener;
    private static boolean initialized;

    public static void initialize(Activity activity, String gameId, IUnityAdsListener adsListener) {
        listener = adsListener;
        main.post(() -> {
            if (gameId.isEmpty()) {
                listener.onUnityAdsError(UnityAdsError.INITIALIZE_FAILED, "no game id");
            } else {
                initialized = true;
                listener.onUnityAdsReady(gameId);
            }
        });
    }

    public static boolean isReady(String placementId) {
        return initialized && !placementId.isEmpty();
    }

    public static void show(Activity activity, String placementId) {
        main.post(() -> {
            if (!isReady(placementId)) {
                listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, placementId + " is not ready");
                return;
            }
            listener.onUnityAdsStart(placementId);
            listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
        });
    }
}
