/*
 * A singleton ad channel that serves interstitial and rewarded-video requests through the Unity
 * Ads SDK. loadVideo reads the Unity id and comma-separated placement lists from ConfigStore once,
 * then initializes the SDK with a listener that turns SDK callbacks into AdChannel callbacks.
 * loadInterstitial only schedules a delayed loaded signal. showInterstitial and showVideo set
 * currentType before calling UnityAds.show, and the listener reads that field to decide whether
 * each event is reported as AD or Video. Reference ids serve interstitials and are also appended
 * to the video placement list, so video rotation covers both lists.
 */
package com.privaza.gp.june.all.channel.unity;

import com.privaza.gp.june.DebugLog;
import com.privaza.gp.june.all.AdSdk;
import com.privaza.gp.june.all.adconfig.PopConfig;
import com.privaza.gp.june.all.cache.ErrorMapper;
import com.privaza.gp.june.all.channel.AdChannel;
import com.privaza.gp.june.all.channel.ChannelType;
import com.privaza.gp.june.all.util.ConfigStore;
import com.ixlalin.IxlaLinApi;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.ArrayList;
import java.util.List;

public class UnityChannel extends AdChannel {
    /**
     * All ids usable for video: the unityPlacementId entries followed by the unityReferenceID
     * entries. Null until loadVideo reaches the initialization branch.
     */
    private List<String> placementIds = null;
    /**
     * Only the unityReferenceID entries, used for interstitials; stays null when that key is
     * empty.
     */
    private List<String> referenceIds = null;
    /**
     * Set by the show methods and read by the SDK listener. It is null until the first show, so a
     * finish callback before then matches neither timestamp branch and passes null to onAdFailed
     * and onAdDismissed.
     */
    private PopConfig.AdType currentType;


    private UnityChannel() {
    }

    /**
     * Created eagerly; with the private constructor, getInstance is the only way to obtain the
     * channel.
     */
    private static UnityChannel instance = new UnityChannel();

    public static UnityChannel getInstance() {
        return instance;
    }

    /**
     * Static; empty means the SDK has not been initialized. loadVideo uses this as its run-once
     * guard, and canShow refuses both ad types while it is empty. If neither config key is set it
     * stays empty, so every later loadVideo reads the config again.
     */
    static String unityId = "";

    @Override
    public void loadInterstitial() {
        super.loadInterstitial();
        // Nothing is requested from Unity here. The UI thread starts a background thread that
        // sleeps 30 s and then reports AD as loaded; real readiness is checked later by canShow
        // through UnityAds.isReady. An interrupted sleep is only logged, and no loaded signal is
        // sent.
        AdSdk.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(30000);
                            onAdLoaded(PopConfig.AdType.AD, "unity");
                        } catch (Exception e) {
                            DebugLog.logException(e);
                        }
                    }
                }.start();
            }
        });
    }

    @Override
    public void loadVideo() {
        super.loadVideo();
        if ("".equals(unityId)) {
            unityId = ConfigStore.getConfig("unityId", "");
            if ("".equals(unityId)) {
                // The unityIdG key is consulted only when unityId is empty.
                unityId = ConfigStore.getConfig("unityIdG", "");
            }
            DebugLog.logMessageAlt("Unity Intialize : " + unityId);
            if ("".equals(unityId)) {
                DebugLog.logMessageExtra("[InitAd]Unity 视频没有配置cha.chg");
                setEnabled(PopConfig.AdType.Video, false);
            } else {
                placementIds = new ArrayList<>();
                String referenceIDStr = ConfigStore.getConfig("unityReferenceID", "");
                String placementIdStr = ConfigStore.getConfig("unityPlacementId", "");
                try {
                    if (!"".equals(placementIdStr)) {
                        // For example, "a, b" becomes a and b after trimming. A value without a
                        // comma is added as is, without trimming.
                        if (placementIdStr.contains(",")) {
                            String[] arr = placementIdStr.split(",");
                            for (String id : arr) {
                                placementIds.add(id.trim());
                            }
                        } else {
                            placementIds.add(placementIdStr);
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                    DebugLog.logMessageAlt("Unity ReferenceID 配置错误");
                }
                try {
                    if (!"".equals(referenceIDStr)) {
                        referenceIds = new ArrayList<>();
                        if (referenceIDStr.contains(",")) {
                            String[] arr = referenceIDStr.split(",");
                            for (String id : arr) {
                                // Each reference id goes into both lists. For example,
                                // unityPlacementId "v1" and unityReferenceID "r1,r2" give
                                // placementIds [v1, r1, r2] and referenceIds [r1, r2].
                                placementIds.add(id.trim());
                                referenceIds.add(id.trim());
                            }
                        } else {
                            placementIds.add(referenceIDStr);
                            referenceIds.add(referenceIDStr);
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                    DebugLog.logMessageAlt("Unity ReferenceID 配置错误");
                }
                // initialize unity
                UnityAds.initialize(AdSdk.getActivity(), unityId, new IUnityAdsListener() {
                    @Override
                    public void onUnityAdsStart(String s) {
                        DebugLog.logMessage("Unity onUnityAdsStart=" + s);
                        if (currentType == PopConfig.AdType.Video) {
                            onAdShown(PopConfig.AdType.Video);
                            onAdImpression(PopConfig.AdType.Video, "unity");
                        } else {
                            onAdShown(PopConfig.AdType.AD);
                            onAdImpression(PopConfig.AdType.AD, "unity");
                        }
                    }

                    @Override
                    public void onUnityAdsReady(String s) {
                        DebugLog.logMessage("Unity onUnityAdsReady=" + s);
                        // Fires for any ready placement, including interstitial reference ids, yet
                        // always reports Video as loaded.
                        onAdLoaded(PopConfig.AdType.Video, "unity");
                    }

                    @Override
                    public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
                        DebugLog.logMessage("Unity onUnityAdsFinish=" + finishState);
                        // Stores the finish time in the static fields of IxlaLinApi, choosing the
                        // field by the type of the last show.
                        if (currentType == PopConfig.AdType.AD) {
                            DebugLog.logMessage("Unity插屏视频播放成功，设置广告时间");
                            IxlaLinApi.adStartTime = System.currentTimeMillis();
                        } else if (currentType == PopConfig.AdType.Video) {
                            DebugLog.logMessage("Unity视频播放成功，设置广告时间");
                            IxlaLinApi.videoStartTime = System.currentTimeMillis();
                        }
                        switch (finishState) {
                            case SKIPPED:
                                onSkipped();
                                break;
                            case COMPLETED:
                                // A completed video gets a reward and then a close. A completed
                                // interstitial gets onRewarded with type AD and no onAdClosed.
                                if (currentType == PopConfig.AdType.Video) {
                                    onRewarded(PopConfig.AdType.Video, "unity");
                                    onAdClosed(PopConfig.AdType.Video);
                                } else {
                                    onRewarded(PopConfig.AdType.AD, "unity");
                                }
                                break;
                            case ERROR:
                                onAdFailed(currentType, finishState.name());
                                break;
                        }
                        // Runs after every finish state, including skipped and error.
                        onAdDismissed(currentType);
                    }

                    @Override
                    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
                        // ErrorMapper turns the SDK error into a numeric code. The failure is
                        // reported under Video whatever currentType holds.
                        int errorCode = ErrorMapper.getInstance().getErrorCode(unityAdsError);
                        DebugLog.logMessage("Unity onUnityAdsError=" + s + "errorCode :" + errorCode);
                        onAdFailed(PopConfig.AdType.Video, unityAdsError.name());
                        reportError(PopConfig.AdType.Video, "unity",errorCode);
                    }
                });
            }
        }
    }

    @Override
    public ChannelType getChannel() {
        return ChannelType.unity;
    }

    @Override
    public void showInterstitial(int slotId) {
        super.showInterstitial(slotId);
        currentType = PopConfig.AdType.AD;
        reportEvent(1, PopConfig.AdType.AD, "unity");
        // Shows the first ready reference id in list order. If none is ready nothing is shown,
        // although reportEvent has already been sent.
        if (referenceIds != null && referenceIds.size() > 0) {
            for (String placement : referenceIds) {
                if (UnityAds.isReady(placement)) {
                    UnityAds.show(AdSdk.getActivity(), placement);
                    break;
                }
            }
        }

    }

    @Override
    public void showVideo(int slotId) {
        super.showVideo(slotId);
        currentType = PopConfig.AdType.Video;

        try {
            if (placementIds != null && placementIds.size() > 0) {
                // An empty string means no placement is ready, and show is skipped.
                String placementId = nextPlacement();
                if (!"".equals(placementId)) {
                    DebugLog.logMessage("Unity PLACEMENT_ID=" + placementId);
                    UnityAds.show(AdSdk.getActivity(), placementId);
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Placements handed out in the current rotation round.
     */
    private ArrayList<String> shownPlacements = null;

    // Rotates through ready placements; falls back to any ready one once all were shown
    private String nextPlacement() {
        // The round resets once its size equals the number of placements. For example, with [v1,
        // r1, r2] all ready, successive calls return v1, r1 and r2; the fourth call sees size 3
        // equal to 3, resets the round and returns v1 again.
        if (shownPlacements == null || shownPlacements.size() == placementIds.size()) {
            shownPlacements = new ArrayList<>();
        }

        for (String placement : placementIds) {
            if (!shownPlacements.contains(placement) && UnityAds.isReady(placement)) {
                shownPlacements.add(placement);
                return placement;
            }
        }

        // Reached when no unshown placement is ready. It returns the first ready one even if it
        // was already shown: with shown [v1], r1 and r2 not ready and v1 ready, the result is v1.
        for (String placement : placementIds) {
            if (UnityAds.isReady(placement)) {
                if (!shownPlacements.contains(placement)) {
                    shownPlacements.add(placement);
                }
                return placement;
            }
        }
        return "";
    }

    @Override
    public boolean supports(PopConfig.AdType type) {
        boolean supported = false;
        switch (type) {
            case AD:
                supported = true;
                break;
            case Video:
                supported = true;
                break;
            default:
                supported = false;
        }
        return supported;
    }

    @Override
    public boolean canShow(PopConfig.AdType type) {
        boolean ready = false;
        switch (type) {
            case AD:
                // AD needs an initialized id, a channel that is not busy, and at least one ready
                // reference id.
                if (!"".equals(unityId) && !isBusy(type) && referenceIds != null && referenceIds.size() > 0) {
                    for (String placement : referenceIds) {
                        if (UnityAds.isReady(placement)) {
                            ready = true;
                            break;
                        }
                    }
                }
                break;
            case Video:
                // Video checks the wider placementIds list, so a ready interstitial id also
                // counts.
                if (!"".equals(unityId) && !isBusy(type) && placementIds != null && placementIds.size() > 0) {
                    for (String placement : placementIds) {
                        if (UnityAds.isReady(placement)) {
                            ready = true;
                            break;
                        }
                    }
                }
                break;
        }
        return ready;
    }
}
