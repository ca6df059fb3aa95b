// Stand-in for the Unity Ads SDK, which this build cannot fetch: only the members the SDK calls.
// initialize with a game id makes every placement ready (reported on the main looper); a show starts and completes.
package com.unity3d.ads;

public interface IUnityAdsListener {
    void onUnityAdsReady(String placementId);
    void onUnityAdsStart(String placementId);
    void onUnityAdsFinish(String placementId, UnityAds.FinishState result);
    void onUnityAdsError(UnityAds.UnityAdsError error, String message);
}
