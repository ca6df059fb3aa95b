/*
 * Loads and shows AdMob interstitial, rewarded video and banner ads for the SDK. On first use,
 * each load method reads the app id and its unit id from ConfigStore. If either is empty it
 * disables that ad type; otherwise it attaches an SDK listener and requests an ad. Listener
 * callbacks are forwarded to the base class hooks and schedule retries through one main-looper
 * Handler, whose message codes drive reloading and banner creation. Retries after network,
 * internal or no-fill errors stop once the channel state count reaches 3, and interstitial
 * failures can start the video and banner queues in ChannelRegistry.
 */
package com.privaza.gp.june.all.channel.admob;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.privaza.gp.june.DebugLog;
import com.privaza.gp.june.all.AdSdk;
import com.privaza.gp.june.all.adconfig.PopConfig.AdType;
import com.privaza.gp.june.all.channel.AdChannel;
import com.privaza.gp.june.all.channel.ChannelType;
import com.privaza.gp.june.all.channel.ChannelRegistry;
import com.privaza.gp.june.all.util.ConfigStore;

public class AdMobChannel extends AdChannel {

    /**
     * Created lazily on the first getInstance call and then reused.
     */
    private static AdMobChannel instance = null;
    /**
     * This field is static, so the whole class shares it; it stays null until loadInterstitial
     * finds a unit id.
     */
    private static InterstitialAd interstitial;
    private RewardedVideoAd rewardedVideoAd;
    private AdView bannerView = null;
    /**
     * An empty string means the id has not been read yet or is not configured. Each load method
     * re-reads its id only while it is empty, and canShow treats an empty unit id as not ready.
     */
    private String appId = "";
    private String videoUnitId = "";
    private String adUnitId = "";
    private String bannerUnitId = "";

    private AdMobChannel() {}

    public static AdMobChannel getInstance() {
        if (instance == null) {
            instance = new AdMobChannel();
        }
        return instance;
    }

    @Override
    public void loadVideo() {
        super.loadVideo();
        // While appId is empty it is read from config and passed to MobileAds.initialize. Every
        // load method has this same block, so whichever type loads first does the init.
        if ("".equals(appId)) {
            appId = ConfigStore.getConfig("admobId", "");
            MobileAds.initialize(AdSdk.getActivity(), appId);
        }
        // If appId is still empty after the read, no app id is configured, so the video type is
        // turned off.
        if ("".equals(appId)) {
            DebugLog.logMessageExtra("[InitAd]AdMob 插屏没有配置cha.chg");
            setEnabled(AdType.Video, false);
        } else {
            // Only the first call with an empty videoUnitId builds the listener and makes a
            // request. Later calls fall through, and further requests come from reloadVideo.
            if ("".equals(videoUnitId)) {
                videoUnitId = ConfigStore.getConfig("admobVideo", "");
                if ("".equals(videoUnitId)) {
                    DebugLog.logMessageExtra("[InitAd]AdMob 视频没有配置cha.chg");
                    setEnabled(AdType.Video, false);
                } else {
                    DebugLog.logMessageExtra("AdMob 视频开始初始化 :" + videoUnitId);
                    rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(AdSdk.getActivity());
                    rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {

                        @Override
                        public void onRewardedVideoAdLoaded() {
                            DebugLog.logMessageExtra("AdMobVideo onRewardedVideoAdLoaded");
                            onAdLoaded(AdType.Video, "admob");
                        }

                        @Override
                        public void onRewardedVideoAdOpened() {
                            DebugLog.logMessageExtra("AdMobVideo onRewardedVideoAdOpened");
                            onAdShown(AdType.Video);
                            onAdImpression(AdType.Video, "admob");
                        }

                        @Override
                        public void onRewardedVideoStarted() {
                            DebugLog.logMessageExtra("AdMobVideo onRewardedVideoStarted");
                        }

                        @Override
                        public void onRewardedVideoAdClosed() {
                            DebugLog.logMessageExtra("AdMobVideo onRewardedVideoAdClosed");
                            // Dismissal is reported, and message 2 asks for the next video at once
                            // through reloadVideo.
                            onAdDismissed(AdType.Video);
                            getHandler().sendEmptyMessage(2);
                        }

                        @Override
                        public void onRewarded(RewardItem rewardItem) {
                            DebugLog.logMessageExtra("AdMobVideo onRewarded :" + rewardItem.getType() + " , " + rewardItem.getAmount());
                            // The close hook is called before the reward hook, so listeners see
                            // the close first.
                            AdMobChannel.this.onAdClosed(AdType.Video);
                            AdMobChannel.this.onRewarded(AdType.Video, "admob");
                        }

                        @Override
                        public void onRewardedVideoAdLeftApplication() {

                            DebugLog.logMessageExtra("AdMobVideo onRewardedVideoAdLeftApplication");
                        }

                        @Override
                        public void onRewardedVideoAdFailedToLoad(int errorCode) {
                            DebugLog.logMessageExtra("AdMobVideo onRewardedVideoAdFailedToLoad : " + errorCode);
                            // No fill maps to onNoFill and every other code to onAdFailed, but
                            // each failure is still reported with its code.
                            if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                                onNoFill(AdType.Video);
                            } else {
                                onAdFailed(AdType.Video, "" + errorCode);
                            }
                            reportError(AdType.Video, "admob", errorCode);
                            // Only network, internal and no-fill errors retry, after 60 seconds,
                            // and only while the count is below 3: counts 0, 1 and 2 schedule a
                            // retry, while 3 stops it.
                            if ((errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR || errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR || errorCode == AdRequest.ERROR_CODE_NO_FILL)) {
                                if (getChannelState(AdType.Video).count < 3) {
                                    AdMobChannel.this.getHandler().sendEmptyMessageDelayed(2, 60000);
                                }
                            }
                        }

                        @Override
                        public void onRewardedVideoCompleted() {
                            DebugLog.logMessageExtra("AdMobVideo onRewardedVideoCompleted");
                        }
                    });
                    // The listener is attached before this request so that its load result reaches
                    // the callbacks above.
                    AdRequest adRequest = new AdRequest.Builder().build();
                    rewardedVideoAd.loadAd(videoUnitId, adRequest);
                }
            }
        }
    }

    @Override
    public void loadInterstitial() {
        super.loadInterstitial();
        if ("".equals(appId)) {
            appId = ConfigStore.getConfig("admobId", "");
            MobileAds.initialize(AdSdk.getActivity(), appId);
        }
        // Same app id check as for video, but here it turns off the interstitial type.
        if ("".equals(appId)) {
            DebugLog.logMessageExtra("[InitAd]AdMob 插屏没有配置cha.chg");
            setEnabled(AdType.AD, false);
        } else {
            // The interstitial is created and requested only once, on the first call that finds an
            // empty adUnitId.
            if ("".equals(adUnitId)) {
                adUnitId = ConfigStore.getConfig("admobAd", "");
                DebugLog.logMessageExtra("AdMob 插屏开始初始化 :" + adUnitId);
                if ("".equals(adUnitId)) {
                    DebugLog.logMessageExtra("[InitAd]AdMob 插屏没有配置cha.chg");
                    setEnabled(AdType.AD, false);
                } else {
                    interstitial = new InterstitialAd(AdSdk.getActivity());
                    interstitial.setAdUnitId(adUnitId);
                    interstitial.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            DebugLog.logMessageExtra(getChannel().getName() + " : onAdClosed");
                            // Message 1 runs reloadInterstitial, which either requests a new ad
                            // now or waits while other AD channels are still queued.
                            getHandler().sendEmptyMessage(1);
                            AdMobChannel.this.onAdClosed(AdType.AD);
                            onAdDismissed(AdType.AD);
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            DebugLog.logMessageExtra(getChannel().getName() + " : onAdFailedToLoad : " + errorCode);
                            onAdFailed(AdType.AD, "" + errorCode);
                            // For an invalid request, the app id and unit id, joined by a comma,
                            // are added to the report.
                            if (errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST) {
                                reportError(AdType.AD, "admob", errorCode, appId + "," + adUnitId);
                            } else {
                                reportError(AdType.AD, "admob", errorCode);
                            }
                            // At count 0 or 1 a retryable error only schedules the 60-second
                            // retry. At count 2 it schedules the retry and also starts video and
                            // banner, and at 3 or more nothing happens. Any other error starts
                            // video and banner at once, and initVideoAndBanner returns early after
                            // its first call.
                            if ((errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR || errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR || errorCode == AdRequest.ERROR_CODE_NO_FILL)) {
                                ChannelState state = getChannelState(AdType.AD);
                                if (state.count < 3) {
                                    getHandler().sendEmptyMessageDelayed(1, 60000);
                                }
                                if (state.count == 2) {
                                    ChannelRegistry.initVideoAndBanner();
                                }
                            } else {
                                ChannelRegistry.initVideoAndBanner();
                            }
                        }

                        @Override
                        public void onAdLeftApplication() {
                            DebugLog.logMessageExtra(getChannel().getName() + " : onAdLeftApplication");
                            // Leaving the app is counted as an interstitial click.
                            AdMobChannel.this.onAdClicked(AdType.AD, "admob");
                            super.onAdLeftApplication();
                        }

                        @Override
                        public void onAdLoaded() {
                            DebugLog.logMessageExtra(getChannel().getName() + " : onAdLoaded");
                            super.onAdLoaded();
                            AdMobChannel.this.onAdLoaded(AdType.AD, "admob");
                        }

                        @Override
                        public void onAdOpened() {
                            DebugLog.logMessageExtra(getChannel().getName() + " : onAdOpened");
                            super.onAdOpened();
                            onAdShown(AdType.AD);
                            onAdImpression(AdType.AD, "admob");
                        }

                        @Override
                        public void onAdClicked() {
                            AdMobChannel.this.onAdClicked(AdType.AD, "admob");
                        }
                    });
                    AdRequest adRequest = new AdRequest.Builder()
                            .build();
                    interstitial.loadAd(adRequest);
                }
            }
        }
    }

    @Override
    public void loadBanner() {
        super.loadBanner();
        if ("".equals(appId)) {
            appId = ConfigStore.getConfig("admobId", "");
            MobileAds.initialize(AdSdk.getActivity(), appId);
        }
        if ("".equals(appId)) {
            DebugLog.logMessageExtra("[InitAd]AdMob 插屏没有配置cha.chg");
            setEnabled(AdType.Banner, false);
        } else {
            // Only the first call with an empty bannerUnitId goes on; the view itself is built on
            // the main thread through message 4.
            if ("".equals(bannerUnitId)) {
                bannerUnitId = ConfigStore.getConfig("admobBanner", "");
                DebugLog.logMessageExtra("AdMob Banner开始初始化 :" + bannerUnitId);
                if ("".equals(bannerUnitId)) {
                    DebugLog.logMessageExtra("[InitAd]AdMob 插屏没有配置cha.chg");
                    setEnabled(AdType.Banner, false);
                } else {
                    getHandler().sendEmptyMessage(4);
                }
            }
        }
    }

    /**
     * Builds the banner view, attaches its listener and adds it to the base class container
     * without requesting an ad; reloadBanner, run through message 3, makes the request.
     */
    private void createBanner() {
        bannerView = new AdView(AdSdk.getActivity());
        bannerView.setAdUnitId(bannerUnitId);
        bannerView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                AdMobChannel.this.onAdClicked(AdType.Banner, "admob");
            }

            @Override
            public void onAdClosed() {
                DebugLog.logMessageExtra(getChannel().getName() + " Banner onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                DebugLog.logMessageExtra(getChannel().getName() + " Banner onAdFailedToLoad : " + errorCode);
                onAdFailed(AdType.Banner, "" + errorCode);
                AdMobChannel.this.reportError(AdType.Banner, "admob", errorCode);
                if ((errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR || errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR || errorCode == AdRequest.ERROR_CODE_NO_FILL)) {
                    if (getChannelState(AdType.Banner).count < 3) {
                        // Banner retries wait 30 seconds instead of 60, under the same count limit
                        // of 3.
                        getHandler().sendEmptyMessageDelayed(3, 30000);
                    }
                }
            }

            @Override
            public void onAdLeftApplication() {
                DebugLog.logMessageExtra(getChannel().getName() + " Banner onAdLeftApplication");
            }

            @Override
            public void onAdOpened() {
                DebugLog.logMessageExtra(getChannel().getName() + " Banner onAdOpened");
                // Opening the banner is reported as both an impression and a click.
                AdMobChannel.this.onAdImpression(AdType.Banner, "admob");
                AdMobChannel.this.onAdClicked(AdType.Banner, "admob");
            }

            @Override
            public void onAdLoaded() {
                DebugLog.logMessageExtra(getChannel().getName() + " Banner onAdLoaded");
                AdMobChannel.this.onAdLoaded(AdType.Banner, "admob");
                AdMobChannel.this.onAdClosed(AdType.Banner);
            }
        });
        // The 320 by 50 density-independent size is converted to pixels, so at density 2.0 the
        // view is 640 by 100.
        float deviceDensity = AdSdk.getActivity().getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams params_admob = new FrameLayout.LayoutParams(
                (int) (320f * deviceDensity), (int) (50f * deviceDensity));
        // bannerPos defaults to "9" and goes through getGravity; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        params_admob.gravity = getGravity(Integer.parseInt(ConfigStore.getConfig("bannerPos", "9")));
        bannerView.setAdSize(AdSize.BANNER);
        getContainer().addView(bannerView, params_admob);
    }

    /**
     * Requests a new interstitial only once the AD queue in ChannelRegistry is empty; while other
     * channels remain, it checks again in 10 seconds. If no AD list exists, get returns null and
     * size throws, so the catch logs it and makes the request anyway.
     */
    private void reloadInterstitial() {
        try {
            if (ChannelRegistry.channelsByType.get(AdType.AD).size() == 0) {
                if (interstitial != null) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitial.loadAd(adRequest);
                }
            } else {
                getHandler().sendEmptyMessageDelayed(1, 10000);
            }

        } catch (Exception e) {
            DebugLog.logException(e);
            if (interstitial != null) {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitial.loadAd(adRequest);
            }
        }
    }

    /**
     * Works like reloadInterstitial, but for the Video queue and the rewarded video, reusing the
     * cached videoUnitId.
     */
    private void reloadVideo() {
        try {
            if (ChannelRegistry.channelsByType.get(AdType.Video).size() == 0) {
                if (rewardedVideoAd != null) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    rewardedVideoAd.loadAd(videoUnitId, adRequest);
                }
            } else {
                getHandler().sendEmptyMessageDelayed(2, 10000);
            }
        } catch (Exception e) {
            DebugLog.logException(e);
            if (rewardedVideoAd != null) {
                AdRequest adRequest = new AdRequest.Builder().build();
                rewardedVideoAd.loadAd(videoUnitId, adRequest);
            }
        }
    }

    @Override
    public void showVideo(int slotId) {
        super.showVideo(slotId);
        // The event is reported before the loaded check, so it is sent even when nothing is shown.
        reportEvent(1, AdType.Video, "admob");
        if (rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
        }
    }

    @Override
    public void showInterstitial(int slotId) {
        super.showInterstitial(slotId);
        reportEvent(1, AdType.AD, "admob");
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    @Override
    public void showBanner(int slotId) {
        super.showBanner(slotId);
        reportEvent(1, AdType.Banner, "admob");
        // Message 4 is queued only when no view exists and no creation is pending. Message 3
        // follows 10 ms later, so on the same looper the view is created before reloadBanner
        // requests an ad.
        if (bannerView == null && !getHandler().hasMessages(4)) {
            getHandler().sendEmptyMessage(4);
        }
        getHandler().sendEmptyMessageDelayed(3, 10);
    }

    @Override
    public void destroyBanner() {
        super.destroyBanner();
        // Clearing the reference lets the next showBanner build a fresh view.
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
    }

    private void reloadBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Does nothing until createBanner has built the view.
        if (bannerView != null) {
            bannerView.loadAd(adRequest);
        }

    }

    @Override
    public ChannelType getChannel() {
        return ChannelType.admob;
    }

    @Override
    public boolean supports(AdType adType) {
        switch (adType) {
            case AD:
            case Video:
            case Banner:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean canShow(AdType adType) {
        // Short-circuit evaluation means isLoaded is called only once the ad object is known to be
        // non-null. A banner needs just a configured unit id and a non-busy state, not a loaded
        // ad.
        switch (adType) {
            case AD:
                boolean flag;
                flag = !"".equals(adUnitId);
                flag = flag && !isBusy(AdType.AD);
                flag = flag && (interstitial != null);
                flag = flag && (interstitial.isLoaded());
                return flag;
            case Video:
                flag = !"".equals(videoUnitId);
                flag = flag && !isBusy(AdType.Video);
                flag = flag && (rewardedVideoAd != null);
                flag = flag && (rewardedVideoAd.isLoaded());
                return flag;
            case Banner:
                flag = !"".equals(bannerUnitId);
                flag = flag && !isBusy(AdType.Banner);
                return flag;
            default:
                return false;
        }
    }


    private Handler handler = null;

    /**
     * Created lazily on the main looper, so reloads and banner creation run on the UI thread
     * whatever thread posted them. dispatchMessage maps code 1 to reloadInterstitial, 2 to
     * reloadVideo, 3 to reloadBanner, 4 to createBanner and 5 to loadInterstitial. It then calls
     * super so normal dispatch still happens.
     */
    private Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void dispatchMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            reloadInterstitial();
                            break;
                        case 2:
                            reloadVideo();
                            break;
                        case 3:
                            reloadBanner();
                            break;
                        case 4:
                            createBanner();
                            break;
                        case 5:
                            loadInterstitial();
                            break;
                    }
                    super.dispatchMessage(msg);
                }
            };
        }
        return handler;
    }
}
