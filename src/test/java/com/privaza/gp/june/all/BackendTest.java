package com.privaza.gp.june.all;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.common.UrlConfig;
import com.ixlalin.IxlaLinApi;
import com.privaza.gp.june.all.adconfig.PopConfig.AdType;
import com.privaza.gp.june.all.cache.AdManager;
import com.privaza.gp.june.all.channel.ChannelType;
import com.privaza.gp.june.all.channel.AdPreloader;
import com.privaza.gp.june.all.channel.admob.AdMobChannel;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.BackendStandIn;
import support.FreshSandbox;
import support.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(FreshSandbox.class)
public class BackendTest {
    /**
     * The exact request line. Any change to the query parameters must be made here too.
     */
    private static final String SETTINGS = "GET /config/api/Advert/ios_ad_config?gameId=1088&channel_id=10&adversion=217&packageName=com.privaza.gp.june";

    private static String cachedSettings(Activity activity) {
        // The prefs file and key the settings cache uses. It is empty when nothing is cached.
        return activity.getSharedPreferences("net_data_file", Context.MODE_PRIVATE).getString("net_data_key", "");
    }

    @Test
    public void serverSettingsAreCachedForTheNextStart() throws Exception {
        BackendStandIn backend = Game.backend();
        Activity activity = Game.activity();
        IxlaLinApi.init(activity);
        // The marker only appears once the server answer has been cached.
        assertTrue(Game.waitFor(() -> cachedSettings(activity).contains("vungle_10_10")));
        assertEquals(1, Game.received(backend, SETTINGS).size());
        assertEquals(5, IxlaLinApi.next_show_time); // this start runs on the local settings
    }

    @Test
    public void nextStartUsesTheCachedSettings() throws Exception {
        BackendStandIn backend = Game.backend();
        Activity activity = Game.activity();
        String served = backend.local(new String(Files.readAllBytes(
                new File("src/test/resources/backend/config/api/Advert/ios_ad_config").toPath()), StandardCharsets.UTF_8));
        // commit() writes synchronously, so the value is stored before init reads it.
        activity.getSharedPreferences("net_data_file", Context.MODE_PRIVATE).edit().putString("net_data_key", served).commit();
        IxlaLinApi.init(activity);
        assertTrue(Game.waitFor(() -> AdManager.getInstance().hasAds(AdType.Video)));
        // 7 comes from the cached settings, where the local settings give 5.
        assertEquals(7, IxlaLinApi.next_show_time);
        assertEquals(ChannelType.sprinkle, AdManager.getInstance().getCoverParam(1).platform);
    }

    @Test
    public void settingsFetchRetriesOnceThenKeepsTheLocalSettings() throws Exception {
        BackendStandIn backend = Game.backend();
        UrlConfig.URL_REQ_ADCONFIG = backend.base() + "/config/missing";
        Activity activity = Game.activity();
        IxlaLinApi.init(activity);
        // Two requests: the first try and one retry.
        assertTrue(Game.waitFor(() -> Game.received(backend, "GET /config/missing").size() == 2));
        Game.settle();
        // Counted again after settling, to show that no third try follows.
        assertEquals(2, Game.received(backend, "GET /config/missing").size());
        // A failed fetch leaves the cache empty.
        assertEquals("", cachedSettings(activity));
    }

    @Test
    public void backendDownLeavesTheLocalSettingsWorking() throws Exception {
        // Stopped before init, so every request fails.
        Game.backend().stop();
        Activity activity = Game.activity();
        IxlaLinApi.init(activity);
        assertTrue(Game.waitFor(() -> AdMobChannel.getInstance().canShow(AdType.AD)));
        Game.settle();
        assertEquals("", cachedSettings(activity));
    }

    @Test
    public void startShowAndExitLogsReachTheBackend() throws Exception {
        BackendStandIn backend = Game.backend();
        Activity activity = Game.activity();
        IxlaLinApi.init(activity);
        assertTrue(Game.waitFor(() -> !Game.received(backend, "POST /stats/Log/statInitTime {\"send_type\":1").isEmpty()));
        // The first start log carries the game and channel ids.
        assertTrue(Game.received(backend, "POST /stats/Log/statInitTime").get(0).contains("\"gameId\":\"1088\",\"channel_id\":\"10\""));

        IxlaLinApi.showAd(activity, "99"); // a position the settings do not have
        // An unknown position is logged with error_type 1.
        assertTrue(Game.waitFor(() -> !Game.received(backend, "POST /stats/log/stat_adload_error [{\"error_type\":1,\"position\":99").isEmpty()));

        AdPreloader.onExit();
        assertTrue(Game.waitFor(() -> !Game.received(backend, "POST /stats/Log/statInitTime {\"send_type\":2").isEmpty()));
        // The exit log reports ad_presentTime.
        assertTrue(Game.received(backend, "{\"send_type\":2").get(0).contains("\"ad_presentTime\""));
    }

    @Test
    public void loginStatFallsBackWhenTheFirstUrlFails() throws Exception {
        BackendStandIn backend = Game.backend();
        Activity activity = Game.activity();
        IxlaLinApi.init(activity);
        assertTrue(Game.waitFor(() -> !Game.received(backend, "GET /stats/log/gpStat?gameId=1088&channel_id=10&mnc=").isEmpty()));
        // The first URL answered, so the fallback login URL is never used.
        assertTrue(Game.received(backend, "GET /login").isEmpty());

        UrlConfig.URL_USER_LOGIN = backend.base() + "/stats/missing";
        com.privaza.gp.june.all.login.LoginService.getInstance().startLogin(activity);
        assertTrue(Game.waitFor(() -> {
            Game.skipSleeps("com.privaza.gp.june.all.login.LoginService"); // six tries, a minute apart
            return !Game.received(backend, "GET /login?gameId=1088&channel_id=10").isEmpty();
        }));
        assertFalse(Game.received(backend, "GET /stats/missing").isEmpty());
    }

    @Test
    public void diagnosticsSendTestLogsWhenBothMarkersExist() throws Exception {
        BackendStandIn backend = Game.backend();
        File storage = Environment.getExternalStorageDirectory();
        // Both marker files are needed; with only one, no test log is sent.
        for (String marker : new String[] {".aa/aa/aa/aaa.txt", ".bb/bb/bb/bbb.txt"}) {
            File file = new File(storage, marker);
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        IxlaLinApi.init(Game.activity());
        assertTrue(Game.waitFor(() -> !Game.received(backend, "POST /stats/Log/GameTestLog {\"game_id\":\"1088\"").isEmpty()));
        assertTrue(Game.waitFor(() -> !Game.received(backend, "com.privaza.gp.june").isEmpty()));
    }

    @Test
    public void noDiagnosticsWithOneMarker() throws Exception {
        BackendStandIn backend = Game.backend();
        File marker = new File(Environment.getExternalStorageDirectory(), ".aa/aa/aa/aaa.txt");
        marker.getParentFile().mkdirs();
        marker.createNewFile();
        IxlaLinApi.init(Game.activity());
        assertTrue(Game.waitFor(() -> AdMobChannel.getInstance().canShow(AdType.AD)));
        Game.settle();
        // Other posts do reach the backend, so the missing GameTestLog is not due to a dead
        // backend.
        assertFalse(Game.received(backend, "POST").isEmpty());
        assertTrue(Game.received(backend, "GameTestLog").isEmpty());
    }
}
