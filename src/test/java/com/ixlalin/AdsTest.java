package com.ixlalin;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.d.flurryanalytics.FlurryHelper;
import com.privaza.gp.june.all.AdSdk;
import com.privaza.gp.june.all.adconfig.PopConfig.AdType;
import com.privaza.gp.june.all.cache.AdManager;
import com.privaza.gp.june.all.callback.AdCallback;
import com.privaza.gp.june.all.channel.AdChannel;
import com.privaza.gp.june.all.channel.ChannelType;
import com.privaza.gp.june.all.channel.ChannelRegistry;
import com.privaza.gp.june.all.channel.admob.AdMobChannel;
import com.privaza.gp.june.all.channel.applovin.AppLovinAdChannel;
import com.privaza.gp.june.all.channel.facebook.FacebookAdChannel;
import com.privaza.gp.june.all.channel.unity.UnityChannel;
import com.privaza.gp.june.all.channel.vungle.VungleChannel;
import com.privaza.gp.june.all.util.ConfigStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.BackendStandIn;
import support.FreshSandbox;
import support.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshSandbox.class)
public class AdsTest {
    private BackendStandIn backend;
    /**
     * Synchronized because callbacks may land on other threads while Game.waitFor polls.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());

    /** The game starts the SDK; every network of the shipped settings has loaded. */
    private Activity start() throws Exception {
        backend = Game.backend();
        Activity activity = Game.activity();
        IxlaLinApi.init(activity);
        IxlaLinApi.setHandleName(activity, "AdReceiver");
        // Waits until unity's and admob's video and facebook's interstitial have loaded, so each
        // test starts with ads ready.
        assertTrue(Game.waitFor(() -> UnityChannel.getInstance().canShow(AdType.Video)
                && AdMobChannel.getInstance().canShow(AdType.Video) && FacebookAdChannel.getInstance().canShow(AdType.AD)));
        return activity;
    }

    /** Records what the rules answer, for the cases the game's own callback only logs. */
    private AdCallback recorder() {
        return new AdCallback() {
            public void onLimit(int type) { results.add("limit " + type); }
            public void onPlaying(int type) { results.add("playing " + type); }
            public void onNoData(int type) { results.add("nodata " + type); }
            public void onFail(int type) { results.add("fail " + type); }
            public void onSuccess(int type) { results.add("success " + type); }
        };
    }

    private int shows(ChannelType channel, AdType type) {
        return AdManager.getInstance().getShowCount(channel, type);
    }

    @Test
    public void initLoadsInterstitialsFirstThenVideoAndBanner() throws Exception {
        backend = Game.backend();
        IxlaLinApi.init(Game.activity());
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time, at most 100. It stops as soon as the interstitial
        // queue has started, so the queues can be seen before they drain.
        for (int i = 0; i < 100 && !started(AdType.AD); i++) {
            looper.runOneTask();
        }
        // the first interstitial network loads; video and banner wait for the interstitials
        assertEquals("[facebook, sprinkle]", String.valueOf(ChannelRegistry.channelsByType.get(AdType.AD)));
        assertEquals("[unity, admob]", String.valueOf(ChannelRegistry.channelsByType.get(AdType.Video)));
        // Video drains later. By then the interstitial queue is already empty, and the config
        // request has reached the backend.
        assertTrue(Game.waitFor(() -> ChannelRegistry.channelsByType.get(AdType.Video).isEmpty()));
        assertTrue(ChannelRegistry.channelsByType.get(AdType.AD).isEmpty());
        assertTrue(Game.waitFor(() -> !Game.received(backend, "GET /config/api/Advert/ios_ad_config").isEmpty()));
    }

    private static boolean started(AdType type) {
        java.util.List<ChannelType> queued = ChannelRegistry.channelsByType.get(type);
        // True once the queue exists and holds fewer than three networks. This relies on the
        // shipped settings queuing three interstitial networks.
        return queued != null && queued.size() < 3;
    }

    @Test
    public void initJavaAnswersTheHtmlGame() throws Exception {
        backend = Game.backend();
        Activity activity = Game.activity();
        // initJava answers through the Runnable, so no Unity message may appear.
        IxlaLinApi.initJava(activity, () -> results.add("html success"));
        assertTrue(Game.waitFor(() -> UnityChannel.getInstance().canShow(AdType.Video)));
        IxlaLinApi.showAd(activity, "3");
        assertTrue(Game.waitFor(() -> results.contains("html success")));
        assertTrue(Game.unityMessages().isEmpty());
    }

    @Test
    public void showVideoRewardsTheGame() throws Exception {
        Activity activity = start();
        assertTrue(IxlaLinApi.checkVideoIsReadyToPlay());
        IxlaLinApi.showVideo(activity, "3");
        // handleResult(1) goes to the handle name that start set, once the video rewards.
        assertTrue(Game.waitFor(() -> Game.unityMessages().contains("AdReceiver.handleResult(1)")));
        assertEquals(1, shows(ChannelType.unity, AdType.Video));
        // The shown slot's position count also rises, here slot 3 to 1.
        assertEquals(1, AdManager.getInstance().getPositionCount(3));
    }

    @Test
    public void showFullAdShowsAnInterstitialWithoutReward() throws Exception {
        Activity activity = start();
        IxlaLinApi.adStartTime = 0; // the game has run past next_show_time
        IxlaLinApi.showFullAd(activity, "1");
        assertTrue(Game.waitFor(() -> shows(ChannelType.admob, AdType.AD) == 1));
        Game.settle();
        assertTrue(Game.unityMessages().isEmpty());
        assertTrue(System.currentTimeMillis() - IxlaLinApi.adStartTime < 5000); // the cooldown starts again
        // The show log reaches the backend with the fields reportEvent writes, in that order.
        assertTrue(Game.waitFor(() -> !Game.received(backend, "\"event\":1,\"ad_type\":\"AD\",\"ad_name\":\"admob\",\"position\":1").isEmpty()));

        // Adds a group for slot 1 listing only unity and vungle, so the next interstitials come
        // from unity.
        AdManager.getInstance().addAdGroup(group(2, 1, "[\"1_1000\"]", "[\"unity_10_10\",\"vungle_10_10\"]"));
        for (int shown = 1; shown <= 2; shown++) { // Unity's interstitial ends as a video does
            final int expected = shown;
            Thread.sleep(2100); // showFullAd's guard against repeated calls
            IxlaLinApi.adStartTime = 0;
            IxlaLinApi.showFullAd(activity, "1");
            assertTrue(Game.waitFor(() -> shows(ChannelType.unity, AdType.AD) == expected));
        }
    }

    /** The shipped settings with one change, cached as a previous start left them. */
    private static void cachedSettings(String from, String to) throws Exception {
        // The path is relative to the module directory. The edited copy goes under the prefs key
        // the SDK reads, before init, so the start uses it.
        String settings = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/assets/1088")), "UTF-8");
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("net_data_file", 0).edit()
                .putString("net_data_key", settings.replace(from, to)).commit();
    }

    @Test
    public void showBannerAndCloseBannerAd() throws Exception {
        // Inserts facebook_1_50 right after applovin_5_50 in the cached settings.
        cachedSettings("\"applovin_5_50\"", "\"applovin_5_50\", \"facebook_1_50\"");
        Activity activity = start();
        IxlaLinApi.showBanner(activity, "4");
        // Under these settings AdMob is expected to serve the first banner.
        assertTrue(Game.waitFor(() -> AdChannel.currentChannel == AdMobChannel.getInstance()));
        android.widget.FrameLayout container = AdMobChannel.getInstance().getContainer();
        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue(holdsAdMobBanner(container));

        // closeBannerAd hides the container at once and takes the AdMob view out of it.
        IxlaLinApi.closeBannerAd(activity, "4", "a");
        assertEquals(View.GONE, container.getVisibility());
        assertFalse(holdsAdMobBanner(container));
        assertEquals(null, AdChannel.currentChannel);

        Thread.sleep(2100); // showBanner's guard against repeated calls
        IxlaLinApi.showBanner(activity, "4");
        assertTrue(Game.waitFor(() -> holdsAdMobBanner(container) && AdChannel.currentChannel != null));
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, AppLovinAdChannel.getInstance().getContainer().getVisibility()); // loaded, not shown

        // A slot 4 group listing only facebook, so every reshow below must use Facebook's banner.
        AdManager.getInstance().addAdGroup(group(2, 3, "[\"4_1000\"]", "[\"facebook_10_10\"]"));
        android.widget.FrameLayout facebook = FacebookAdChannel.getInstance().getContainer();
        for (int shown = 1; shown <= 2; shown++) { // Facebook's banner, again after closeBannerAd
            IxlaLinApi.closeBannerAd(activity, "4", "a");
            Thread.sleep(2100); // the guards of showBanner and of Facebook's showBanner
            IxlaLinApi.showBanner(activity, "4");
            assertTrue(Game.waitFor(() -> AdChannel.currentChannel == FacebookAdChannel.getInstance()
                    && holds(facebook, com.facebook.ads.AdView.class)));
            assertEquals(View.VISIBLE, facebook.getVisibility());
        }
    }

    @Test
    public void appLovinBannerReportsItsImpression() throws Exception {
        Activity activity = start();
        FlurryHelper.flurryInit(activity);
        FlurryHelper.flurrySwitch(true);
        AdManager.getInstance().addAdGroup(group(2, 3, "[\"4_1000\"]", "[\"applovin_10_10\"]"));
        IxlaLinApi.showBanner(activity, "4");
        // This test never sets ANDROID_ID, so the param prints null.
        assertTrue(Game.waitFor(() -> Game.logs("FlurryAgent").contains("show_ad {ad_name=applovin, ad_type=Banner, android_id=null, position=4}")));
    }

    @Test
    public void facebookIsSkippedWithoutItsApp() throws Exception {
        backend = Game.backend();
        Activity activity = Game.activity();
        // Without the Facebook app, Facebook's interstitial is disabled just as a missing id would
        // be, and AdMob serves instead.
        shadowOf(activity.getPackageManager()).deletePackage("com.facebook.katana");
        IxlaLinApi.init(activity);
        assertTrue(Game.waitFor(() -> AdMobChannel.getInstance().canShow(AdType.AD)
                && !FacebookAdChannel.getInstance().getChannelState(AdType.AD).enabled));
        assertFalse(FacebookAdChannel.getInstance().supports(AdType.Video));
        assertFalse(FacebookAdChannel.getInstance().canShow(AdType.AD));
    }

    @Test
    public void facebookVideoWithoutAnInterstitialId() throws Exception {
        cachedSettings("\"unity_10_10\"", "\"facebook_10_10\"");
        // Facebook replaces unity as a video network and has an empty interstitial id. Its video
        // must still load and reward.
        ConfigStore.configValues.put("fbPlacementId", "");
        backend = Game.backend();
        Activity activity = Game.activity();
        IxlaLinApi.init(activity);
        IxlaLinApi.setHandleName(activity, "AdReceiver");
        assertTrue(Game.waitFor(() -> FacebookAdChannel.getInstance().canShow(AdType.Video)));
        IxlaLinApi.showVideo(activity, "3");
        assertTrue(Game.waitFor(() -> Game.unityMessages().contains("AdReceiver.handleResult(1)")));
        assertEquals(1, shows(ChannelType.facebook, AdType.Video));
    }

    @Test
    public void vungleInterstitialPlaysOnePlacement() throws Exception {
        cachedSettings("\"admob_5_10\"", "\"admob_5_10\", \"vungle_5_10\"");
        // Two interstitial placements, given as a comma-separated list.
        ConfigStore.configValues.put("ReferenceID", "I1,I2");
        Activity activity = start();
        assertTrue(Game.waitFor(() -> VungleChannel.getInstance().canShow(AdType.Video)));
        com.vungle.publisher.VunglePub.getInstance().loadAd("I1"); // both interstitial placements have an ad
        com.vungle.publisher.VunglePub.getInstance().loadAd("I2");
        AdManager.getInstance().addAdGroup(group(2, 1, "[\"1_1000\"]", "[\"vungle_10_10\"]"));
        IxlaLinApi.adStartTime = 0;
        IxlaLinApi.showFullAd(activity, "1");
        assertTrue(Game.waitFor(() -> shows(ChannelType.vungle, AdType.AD) > 0));
        Game.settle();
        // After settling, there is still exactly one show. One showFullAd plays only one of the
        // two loaded placements.
        assertEquals(1, shows(ChannelType.vungle, AdType.AD));
    }

    private static boolean holdsAdMobBanner(android.view.ViewGroup container) {
        return holds(container, com.google.android.gms.ads.AdView.class);
    }

    private static boolean holds(android.view.ViewGroup container, Class<? extends View> banner) {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (banner.isInstance(container.getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void checkVideoIsReadyToPlay() throws Exception {
        // Empty ids leave no video network loaded.
        ConfigStore.configValues.put("unityId", "");
        ConfigStore.configValues.put("admobVideo", "");
        backend = Game.backend();
        IxlaLinApi.init(Game.activity(), "MainActivity");
        assertTrue(Game.waitFor(() -> AdMobChannel.getInstance().canShow(AdType.AD)));
        // no video network: an interstitial may stand in once next_show_time has passed
        IxlaLinApi.rewardAdStartTime = System.currentTimeMillis();
        // rewardAdStartTime set to now keeps the cooldown running, so nothing is ready. Setting it
        // to 0 puts the start in the past.
        assertFalse(IxlaLinApi.checkVideoIsReadyToPlay());
        IxlaLinApi.rewardAdStartTime = 0;
        assertTrue(IxlaLinApi.checkVideoIsReadyToPlay());
    }

    @Test
    public void videoSlotFallsBackToAnInterstitialAndRewards() throws Exception {
        ConfigStore.configValues.put("unityId", "");
        ConfigStore.configValues.put("admobVideo", "");
        backend = Game.backend();
        Activity activity = Game.activity();
        IxlaLinApi.init(activity);
        IxlaLinApi.setHandleName(activity, "AdReceiver");
        assertTrue(Game.waitFor(() -> AdMobChannel.getInstance().canShow(AdType.AD)));
        IxlaLinApi.rewardAdStartTime = 0;
        IxlaLinApi.showAd(activity, "3");
        assertTrue(Game.waitFor(() -> Game.unityMessages().contains("AdReceiver.handleResult(1)")));
        // rewardFallback marks that the reward came from an interstitial.
        assertTrue(AdManager.getInstance().rewardFallback);
        assertEquals(1, shows(ChannelType.admob, AdType.AD));
        // while the fallback cools down, the video slot has nothing to show
        Game.settle();
        AdSdk.showAd(3, recorder());
        // 1 is the video type value.
        assertTrue(Game.waitFor(() -> results.contains("fail 1")));
    }

    @Test
    public void videoSlotWithoutAnInterstitialGroupFails() throws Exception {
        // Removes the shipped interstitial group. Video then has networks but no interstitial to
        // fall back on.
        cachedSettings("{\"id\": 1, \"pop_type\": 3, \"ad_type\": 1, \"position_detail\": [\"1_1000\", \"2_1000\"], "
                + "\"ad_detail\": [\"admob_10_20\", \"facebook_5_20\", \"sprinkle_1_10\"]},", "");
        ConfigStore.configValues.put("unityId", "");
        ConfigStore.configValues.put("admobVideo", "");
        backend = Game.backend();
        IxlaLinApi.init(Game.activity());
        assertTrue(Game.waitFor(() -> AdManager.getInstance().hasAds(AdType.Video)));
        assertFalse(AdManager.getInstance().hasAds(AdType.AD));
        IxlaLinApi.rewardAdStartTime = 0;
        AdSdk.showAd(3, recorder());
        assertTrue(Game.waitFor(() -> results.contains("fail 1")));
    }

    @Test
    public void networkWithMissingIdsIsSkipped() throws Exception {
        ConfigStore.configValues.put("admobAd", "");
        backend = Game.backend();
        // An empty admobAd disables AdMob's interstitial. Facebook serves it, and video still
        // loads.
        IxlaLinApi.init(Game.activity(), "url", "AdReceiver", "key");
        assertTrue(Game.waitFor(() -> FacebookAdChannel.getInstance().canShow(AdType.AD)));
        assertFalse(AdMobChannel.getInstance().canShow(AdType.AD));
        assertFalse(AdMobChannel.getInstance().getChannelState(AdType.AD).enabled);
        assertTrue(Game.waitFor(() -> UnityChannel.getInstance().canShow(AdType.Video)));
    }

    @Test
    public void interstitialRulesFirstStartCooldownAndVip() throws Exception {
        start();
        IxlaLinApi.adStartTime = System.currentTimeMillis();
        // adStartTime set to now is inside the cooldown. Nothing shows, and the backend gets
        // error_type 2 for slot 1.
        AdSdk.showAd(1, recorder());
        Game.settle();
        assertEquals(0, shows(ChannelType.admob, AdType.AD)); // next_show_time cooldown
        assertFalse(Game.received(backend, "\"error_type\":2,\"position\":1").isEmpty());

        IxlaLinApi.adStartTime = 0;
        IxlaLinApi.firstLoginTime = System.currentTimeMillis();
        // Login just now, with a 60 second first_start_time.
        IxlaLinApi.first_start_time = 60;
        AdSdk.showAd(1, recorder());
        Game.settle();
        assertEquals(0, shows(ChannelType.admob, AdType.AD)); // a new player's first minute

        IxlaLinApi.firstLoginTime = 0;
        IxlaLinApi.isVip = true;
        // A VIP player gets no interstitial.
        AdSdk.showAd(1, recorder());
        Game.settle();
        assertEquals(0, shows(ChannelType.admob, AdType.AD));

        IxlaLinApi.isVip = false;
        AdSdk.showAd(1, recorder());
        assertTrue(Game.waitFor(() -> shows(ChannelType.admob, AdType.AD) == 1));
        // 0 is the interstitial type value.
        assertTrue(Game.waitFor(() -> results.contains("success 0")));
    }

    @Test
    public void positionRulesPropLimitAndRate() throws Exception {
        Activity activity = start();
        IxlaLinApi.adStartTime = 0;
        AdManager.getInstance().getCoverParam(1).prop = 0; // ext_prop: never
        AdSdk.showAd(1, recorder());
        // Compared at once, without waiting: the rule rejects the show before any network is
        // asked.
        assertEquals("[fail 0]", results.toString());

        results.clear();
        AdSdk.showAd(99, recorder()); // not in coverParam
        assertEquals("[fail 0]", results.toString());

        results.clear();
        AdManager.getInstance().getCoverParam(3).limit = 1; // ext_limit per day
        // One recorded show reaches the limit of 1, so the next request only shows the toast.
        AdManager.getInstance().recordPosition(3);
        IxlaLinApi.showAd(activity, "3");
        assertTrue(Game.waitFor(() -> "Please try again later".equals(ShadowToast.getTextOfLatestToast())));

        AdManager.getInstance().addAdGroup(group(3, 1, "[\"2_0\"]", "[\"admob_10_20\"]")); // position_detail rate 0
        AdSdk.showAd(2, recorder());
        Game.settle();
        assertEquals(0, shows(ChannelType.admob, AdType.AD));
        // Rate 0 never picks the slot. error_type 1 is logged, and the callback gets nodata.
        assertFalse(Game.received(backend, "\"error_type\":1,\"position\":2").isEmpty());
        assertEquals("[nodata 0]", results.toString());
    }

    @Test
    public void videoCooldownToasts() throws Exception {
        start();
        IxlaLinApi.video_next_show_time = 30;
        // A 30 second video cooldown that starts now: a toast, and no show.
        IxlaLinApi.videoStartTime = System.currentTimeMillis();
        AdSdk.showAd(3, recorder());
        assertTrue(Game.waitFor(() -> "please try later!".equals(ShadowToast.getTextOfLatestToast())));
        Game.settle();
        assertEquals(0, shows(ChannelType.unity, AdType.Video));
    }

    @Test
    public void dailyCapMovesToTheNextNetwork() throws Exception {
        start();
        IxlaLinApi.adStartTime = 0;
        shows(ChannelType.admob, AdType.AD);
        ConfigStore.putInt("ad_info_admob_AD", 20); // admob_10_20: 20 interstitials a day
        AdSdk.showAd(1, recorder());
        assertTrue(Game.waitFor(() -> shows(ChannelType.facebook, AdType.AD) == 1));
        // AdMob's count stays at the cap, and facebook takes the show.
        assertEquals(20, shows(ChannelType.admob, AdType.AD));
    }

    @Test
    public void failLimitReplacesTheAskedNetwork() throws Exception {
        start();
        IxlaLinApi.adStartTime = 0;
        // The slot asks for facebook, but three failed loads meet failLimitReached, so admob
        // serves instead.
        AdManager.getInstance().getCoverParam(1).platform = ChannelType.facebook;
        FacebookAdChannel.getInstance().getChannelState(AdType.AD).count = 3;
        AdSdk.showAd(1, recorder());
        assertTrue(Game.waitFor(() -> shows(ChannelType.admob, AdType.AD) == 1));
        assertEquals(0, shows(ChannelType.facebook, AdType.AD));
    }

    @Test
    public void managerReportsNoDataAndPlaying() throws Exception {
        start();
        AdManager.getInstance().addAdGroup(group(2, 3, "[\"4_1000\"]", "[]")); // banners without networks
        AdSdk.showAd(4, recorder());
        assertTrue(Game.waitFor(() -> results.contains("nodata 2")));

        ConfigStore.adShowing = true; // an ad is on screen
        AdSdk.showAd(3, recorder());
        // A video request while an ad is on screen gets playing, with 1 as the video type value.
        assertTrue(Game.waitFor(() -> results.contains("playing 1")));
    }

    private static com.privaza.gp.june.all.adconfig.PopConfig group(int popType, int adType, String positions, String details) throws Exception {
        com.privaza.gp.june.all.adconfig.PopConfig group = new com.privaza.gp.june.all.adconfig.PopConfig();
        // positions and details are JSON array text, inserted as is.
        group.parse(new org.json.JSONObject("{\"pop_type\":" + popType + ",\"ad_type\":" + adType
                + ",\"position_detail\":" + positions + ",\"ad_detail\":" + details + "}"));
        return group;
    }

    @Test
    public void popModesChooseTheNetwork() throws Exception {
        start();
        // Each expected list holds three picks in a row for slot 1.
        String both = "[\"admob_5_20\",\"facebook_10_20\"]";
        assertEquals("[facebook, facebook, facebook]", picks(group(1, 1, "[]", "[\"admob_0_20\",\"facebook_10_20\"]"))); // weights
        assertEquals("[facebook, facebook, facebook]", picks(group(2, 1, "[]", both))); // order: highest weight
        assertEquals("[facebook, admob, facebook]", picks(group(3, 1, "[]", both))); // switch: take turns
        assertEquals("[admob, facebook, admob]", picks(group(4, 1, "[]", both))); // priority: the first, then the others
    }

    private String picks(com.privaza.gp.june.all.adconfig.PopConfig group) throws Exception {
        AdManager.getInstance().addAdGroup(group);
        List<String> picked = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // ChannelType.Null asks for no particular network, so the group's pop mode decides.
            Object result = AdManager.getInstance().selectAd(AdType.AD, 1, ChannelType.Null);
            // The result's class is not known here, so its public channel field is read by
            // reflection.
            java.lang.reflect.Field channel = result.getClass().getField("channel");
            channel.setAccessible(true);
            picked.add(String.valueOf(channel.get(result)));
        }
        return picked.toString();
    }
}
