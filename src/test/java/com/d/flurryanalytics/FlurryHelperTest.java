package com.d.flurryanalytics;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.ixlalin.IxlaLinApi;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.List;

import support.FreshSandbox;
import support.Game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshSandbox.class)
public class FlurryHelperTest {

    /**
     * Fixes ANDROID_ID to a1b2 so each event's android_id param is predictable. send sets whether
     * events after the session start are logged.
     */
    private Activity start(boolean send) {
        Activity activity = Game.activity();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        FlurryHelper.flurryInit(activity);
        FlurryHelper.flurrySwitch(send);
        return activity;
    }

    @Test
    public void flurryInitStartsASessionWithTheManifestKey() {
        start(true);
        // Init logs only the session start, using the key from the test manifest.
        assertEquals(Arrays.asList("session FLURRY-TEST-KEY-1088"), Game.logs("FlurryAgent"));
    }

    @Test
    public void everyEventIsLoggedWithItsParamsAndTheAndroidId() {
        start(true);
        FlurryHelper.doCharge(1, "0.99", "0");
        FlurryHelper.chargeSuccess(1, "0.99", "0");
        FlurryHelper.showAd("3", "Video", "unity");
        FlurryHelper.clickAd("3", "Video", "unity");
        FlurryHelper.videoSuccess("3", "Video", "unity");
        FlurryHelper.clickVideoButton("3");
        FlurryHelper.errorAd("AD", "admob");
        FlurryHelper.adLoadingTime("AD", "admob", 1, 40);
        FlurryHelper.gameStart();
        List<String> logs = Game.logs("FlurryAgent");
        // Params print sorted by key. android_id is added to every event that has params.
        // game_start has none.
        assertEquals(Arrays.asList("session FLURRY-TEST-KEY-1088",
                "do_charge {android_id=a1b2, charge_point=1, charge_price=0.99, position=0}",
                "charge_success {android_id=a1b2, charge_point=1, charge_price=0.99, position=0}",
                "show_ad {ad_name=unity, ad_type=Video, android_id=a1b2, position=3}",
                "click_ad {ad_name=unity, ad_type=Video, android_id=a1b2, position=3}",
                "video_success {ad_name=unity, ad_type=Video, android_id=a1b2, position=3}",
                "click_video_button {android_id=a1b2, position=3}",
                "error_ad {ad_name=admob, ad_type=AD, android_id=a1b2}",
                "ad_loading_time {ad_loading_time=40, ad_name=admob, ad_status=1, ad_type=AD, android_id=a1b2}",
                "game_start"), logs);
    }

    @Test
    public void gameLevelsGoodsAndHomePageHandOnFromIxlaLinApi() {
        start(true);
        // IxlaLinApi's level, goods and home page calls reach Flurry under these event names and
        // params.
        IxlaLinApi.startGameLevels(5, 2);
        IxlaLinApi.endGameLevels(5, 2);
        IxlaLinApi.quitGameLevels(6, 2);
        IxlaLinApi.buyGoods("sword", 1, "shop");
        IxlaLinApi.consumeGoods("potion", 3, "battle");
        IxlaLinApi.homePage();
        assertEquals(Arrays.asList("session FLURRY-TEST-KEY-1088",
                "start_game_levels {android_id=a1b2, game_level=5, game_type=2}",
                "end_game_levels {android_id=a1b2, game_level=5, game_type=2}",
                "quit_game_levels {android_id=a1b2, game_level=6, game_type=2}",
                "buy_goods {amount=1, android_id=a1b2, goods_name=sword, position=shop}",
                "consume_goods {amount=3, android_id=a1b2, goods_name=potion, position=battle}",
                "home_page"), Game.logs("FlurryAgent"));
    }

    @Test
    public void switchedOffDropsEvents() {
        start(false);
        FlurryHelper.showAd("3", "Video", "unity");
        IxlaLinApi.homePage();
        FlurryHelper.gameFirstStart();
        // With sending off, the session still starts, but every event is dropped, gameFirstStart
        // included.
        assertEquals(Arrays.asList("session FLURRY-TEST-KEY-1088"), Game.logs("FlurryAgent"));
    }

    @Test
    public void gameFirstStartLogsOncePerVersionCode() throws Exception {
        Activity activity = start(true);
        FlurryHelper.gameFirstStart();
        FlurryHelper.gameFirstStart();
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // Raising versionCode lets game_first_start log once more. A repeat within one version
        // logs nothing.
        info.versionCode = 2;
        shadowOf(activity.getPackageManager()).installPackage(info);
        FlurryHelper.gameFirstStart();
        assertEquals(Arrays.asList("session FLURRY-TEST-KEY-1088", "game_first_start", "game_first_start"),
                Game.logs("FlurryAgent"));
    }
}
