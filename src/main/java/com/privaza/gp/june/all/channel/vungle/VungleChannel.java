/*
 * A singleton ad channel that serves interstitial and rewarded-video requests through the Vungle
 * publisher SDK. loadVideo reads vungleId and the RewardedReferenceID and ReferenceID lists once,
 * builds the placements array and initializes VunglePub. On success it registers an event listener
 * that maps SDK events to AdChannel callbacks. After the init call, and again after every ad end,
 * a message to a main-thread handler loads one placement, so placements are loaded one at a time
 * in round-robin order. A background poller reports video as loaded once any placement is
 * playable, and currentType, set by the show methods, decides whether events count as AD or Video.
 */
package com.privaza.gp.june.all.channel.vungle;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.privaza.gp.june.DebugLog;
import com.privaza.gp.june.all.AdSdk;
import com.privaza.gp.june.all.adconfig.PopConfig;
import com.privaza.gp.june.all.channel.AdChannel;
import com.privaza.gp.june.all.channel.ChannelType;
import com.privaza.gp.june.all.util.ConfigStore;
import com.ixlalin.IxlaLinApi;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;
import java.util.List;

public class VungleChannel extends AdChannel {

    private VungleChannel() {

    }
    private static VungleChannel instance = new VungleChannel();

    public static VungleChannel getInstance() {
        return instance;
    }

    /**
     * Empty means not yet configured and acts as loadVideo's run-once guard. Once a non-empty
     * vungleId has been read, later calls skip the whole block, even if no placements were found.
     */
    private String gameId = "";
    /**
     * Only the ReferenceID entries, used for interstitials; null when that key is empty.
     */
    private List<String> referenceIds = null;
    /**
     * Rewarded ids followed by reference ids; null when both keys are empty.
     */
    private String[] placements = null;
    private PopConfig.AdType currentType;

    @Override
    public void loadInterstitial() {
        super.loadInterstitial();
        // Vungle is not asked to load anything here. After a 30 s sleep on a background thread, AD
        // is reported as loaded, and canShow later checks real playability.
        AdSdk.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Thread(){
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(30000);
                            onAdLoaded(PopConfig.AdType.AD,"vungle");
                        }catch (Exception e){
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
        if("".equals(gameId)){
            gameId = ConfigStore.getConfig("vungleId","");
            // Rewarded ids are added first, so they come first in the placements array and in the
            // rotation.
            List<String> placementIds = new ArrayList<>();
            String referenceIdStr = ConfigStore.getConfig("ReferenceID","");
            String rewardedIdStr = ConfigStore.getConfig("RewardedReferenceID","");
            try {
                if(!"".equals(rewardedIdStr)){
                    if(rewardedIdStr.contains(",")){
                        String[] arr = rewardedIdStr.split(",");
                        for(String id:arr){
                            placementIds.add(id.trim());
                        }
                    }else{
                        placementIds.add(rewardedIdStr);
                    }
                }
            }catch (Exception e){
                DebugLog.logException(e);
                DebugLog.logMessageAlt("Vungle ReferenceID 配置错误");
            }
            try {
                if(!"".equals(referenceIdStr)){
                    // Each reference id goes into both lists. For example, RewardedReferenceID
                    // "v1" and ReferenceID "r1,r2" give placements [v1, r1, r2] and referenceIds
                    // [r1, r2].
                    referenceIds = new ArrayList<>();
                    if(referenceIdStr.contains(",")){
                        String[] arr = referenceIdStr.split(",");
                        for(String id:arr){
                            placementIds.add(id.trim());
                            referenceIds.add(id.trim());
                        }
                    }else{
                        placementIds.add(referenceIdStr);
                        referenceIds.add(referenceIdStr);
                    }
                }
            }catch (Exception e){
                DebugLog.logException(e);
                DebugLog.logMessageAlt("Vungle ReferenceID 配置错误");
            }
            if(placementIds != null && placementIds.size() > 0){
                // The init call takes an array, so the list is copied into one in the same order.
                placements = new String[placementIds.size()];
                for (int i =0 ;i<placementIds.size();i++) {
                    placements[i] = placementIds.get(i);
                }
            }
            DebugLog.logMessageAlt("Vungle-vungleId : " + gameId);
            // A missing id is checked before missing placements; either case disables video and
            // skips initialization.
            if ("".equals(gameId)) {
                DebugLog.logMessageExtra("[InitVideo]Vungle没有配置cha.chg");
                setEnabled(PopConfig.AdType.Video, false);
            } else if(placementIds.size() == 0){
                DebugLog.logMessageExtra("[InitVideo]Vungle ReferenceID没有配置");
                setEnabled(PopConfig.AdType.Video, false);
            }else{
                VunglePub.getInstance().init(AdSdk.getActivity(), gameId, placements, new VungleInitListener() {
                    @Override
                    public void onSuccess() {
                        // Listeners are registered only after a successful init, and
                        // clearAndSetEventListeners replaces any that were set before.
                        VunglePub.getInstance().clearAndSetEventListeners(new VungleAdEventListener() {
                            @Override
                            public void onAdEnd(@NonNull String placementId, boolean completed, boolean clicked) {
                                // A completed video gets a reward and then a close. A completed
                                // interstitial gets onRewarded with type AD and has its time
                                // stored in IxlaLinApi.adStartTime.
                                if(completed){
                                    if(currentType == PopConfig.AdType.Video){
                                        onRewarded(PopConfig.AdType.Video,"vungle");
                                        onAdClosed(PopConfig.AdType.Video);
                                    }else {
                                        onRewarded(PopConfig.AdType.AD,"vungle");
                                        DebugLog.logMessage("Vungle插屏视频播放成功，设置广告时间");
                                        IxlaLinApi.adStartTime = System.currentTimeMillis();
                                    }
                                }
                                if(clicked){
                                    onAdClicked(currentType,"vungle");
                                }
                                // Every ad end, completed or not, reports a dismissal and then
                                // posts message 1, so the handler loads the next placement in the
                                // rotation.
                                onAdDismissed(currentType);
                                getHandler().sendEmptyMessage(1);
                            }
                            @Override
                            public void onAdStart(@NonNull String placementId) {
                                if(currentType == PopConfig.AdType.Video){
                                    onAdShown(PopConfig.AdType.Video);
                                    onAdImpression(PopConfig.AdType.Video, "vungle");
                                }else{
                                    onAdShown(PopConfig.AdType.AD);
                                    onAdImpression(PopConfig.AdType.AD, "vungle");
                                }
                            }
                            @Override
                            public void onUnableToPlayAd(@NonNull String placementId, String reason) {
                                onAdFailed(currentType, reason);
                                // The failure is reported under Video with the fixed code -1234,
                                // whatever currentType holds.
                                reportError(PopConfig.AdType.Video,"vungle",-1234);
                            }
                            @Override
                            public void onAdAvailabilityUpdate(@NonNull String placementId, boolean isAdAvailable) {

                            }
                        });
                    }
                    @Override
                    public void onFailure(Throwable e) {
                        DebugLog.logMessage("vungle error:" +e.toString());
                        onAdFailed(PopConfig.AdType.Video,"" + e);
                        reportError(PopConfig.AdType.Video,"vungle",-1234);
                    }
                });
                // Starts the first load and the poller right after the init call returns, without
                // waiting for onSuccess.
                getHandler().sendEmptyMessage(1);
                pollPlayable();
            }
        }
    }

    // Checks every 5 seconds, at most 21 times, whether any placement became playable
    private void pollPlayable(){
        new Thread(){
            @Override
            public void run() {
                try {
                    int i = 0;
                    while (true) {
                        // placements is not null here, because pollPlayable is only started from
                        // the branch with at least one placement.
                        for (String placement:placements) {
                            if(VunglePub.getInstance().isAdPlayable(placement)){
                                // Returns after the first playable placement, so each poller sends
                                // at most one loaded signal. An exception, including an
                                // interrupted sleep, ends polling after it is logged.
                                onAdLoaded(PopConfig.AdType.Video,"vungle");
                                return;
                            }
                        }
                        i ++;
                        if(i > 20){
                            return;
                        }
                        Thread.sleep(5000);
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        }.start();
    }

    @Override
    public ChannelType getChannel() {
        return ChannelType.vungle;
    }

    @Override
    public void showInterstitial(int slotId) {
        super.showInterstitial(slotId);
        currentType = PopConfig.AdType.AD;
        // Plays the first playable reference id in list order with the global ad config. If none
        // is playable, nothing is shown.
        if(referenceIds != null && referenceIds.size() > 0){
            for (String id:referenceIds) {
                if(VunglePub.getInstance().isAdPlayable(id)){
                    VunglePub.getInstance().playAd(id,
                            VunglePub.getInstance().getGlobalAdConfig());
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
            if (placements != null && placements.length > 0) {
                // An empty string means no placement is playable, and playAd is skipped.
                String placementId = pickPlayablePlacement();
                if (!"".equals(placementId)) {
                    DebugLog.logMessage("Vungle PLACEMENT_ID=" + placementId);
                    VunglePub.getInstance().playAd(placementId,VunglePub.getInstance().getGlobalAdConfig());
                }
            }
        }catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Placements handed out in the current rotation round.
     */
    private ArrayList<String> shownPlacements = null;

    // Rotates through playable placements; falls back to any playable one once all were shown
    private String pickPlayablePlacement() {
        // The round resets once its size equals the array length. For example, with [v1, r1, r2]
        // all playable, successive calls return v1, r1 and r2; the fourth call resets the round
        // and returns v1.
        if (shownPlacements == null || shownPlacements.size() == placements.length) {
            shownPlacements = new ArrayList<>();
        }

        for (String placement : placements) {
            if (!shownPlacements.contains(placement) && VunglePub.getInstance().isAdPlayable(placement)) {
                shownPlacements.add(placement);
                return placement;
            }
        }

        // Reached when no unshown placement is playable. It returns the first playable one even if
        // it was already shown.
        for (String placement : placements) {
            if (VunglePub.getInstance().isAdPlayable(placement)) {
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
        switch (type){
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
        switch (type){
            case AD:
                // AD needs a configured id, a channel that is not busy, and at least one playable
                // reference id.
                if(!"".equals(gameId) && !isBusy(type) && referenceIds != null && referenceIds.size() > 0){
                    for (String placement:referenceIds) {
                        if(VunglePub.getInstance().isAdPlayable(placement)){
                            ready = true;
                            break;
                        }
                    }
                }
                break;
            case Video:
                // Video checks the full placements array, so a playable interstitial id also
                // counts.
                if (!"".equals(gameId) && !isBusy(type) && placements != null && placements.length > 0) {
                    for (String placement : placements) {
                        if (VunglePub.getInstance().isAdPlayable(placement)) {
                            ready = true;
                            break;
                        }
                    }
                }
                break;
        }
        return ready;
    }

    /**
     * Index of the next placement to load. It wraps to 0 before use and grows after each call. For
     * example, with [a, b], calls load a (index becomes 1), then b (index 2), then the wrap resets
     * it and a loads again (index 1).
     */
    private int placementIndex = 0;
    private void loadNextAd(){
        if(placements != null && placements.length > 0) {
            if (placementIndex >= placements.length) {
                placementIndex = 0;
            }
            AdConfig adConfig = VunglePub.getInstance().getGlobalAdConfig();
            if (adConfig != null) {
                // Sound is switched on in the global config before each load; the same config is
                // passed to playAd.
                adConfig.setSoundEnabled(true);
            }
            VunglePub.getInstance().loadAd(placements[placementIndex]);
        }
        placementIndex ++;
    }
    /**
     * Created lazily on the main looper, so loadNextAd always runs on the main thread whichever
     * thread posts the message.
     */
    private Handler handler = null;

    private Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void dispatchMessage(Message msg) {
                    // Only message 1 triggers a load. super.dispatchMessage still runs afterwards
                    // for every message.
                    switch (msg.what) {
                        case 1:
                            loadNextAd();
                            break;
                    }
                    super.dispatchMessage(msg);
                }
            };
        }
        return handler;
    }
}
