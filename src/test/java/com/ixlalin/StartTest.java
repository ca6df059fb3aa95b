package com.ixlalin;

import com.privaza.gp.june.all.adconfig.PopConfig.AdType;
import com.privaza.gp.june.all.cache.AdManager;
import com.privaza.gp.june.all.channel.admob.AdMobChannel;
import com.privaza.gp.june.all.util.ConfigStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import support.FreshSandbox;
import support.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(FreshSandbox.class)
public class StartTest {

    @Test
    public void initPutsTheShippedSettingsInForce() throws Exception {
        // Called for its effect alone, so the backend is up before init fetches.
        Game.backend();
        IxlaLinApi.init(Game.activity());

        // Init finishes in the background, so this waits until AdMob can show before the stored
        // config is read.
        assertTrue(Game.waitFor(() -> AdMobChannel.getInstance().canShow(AdType.AD)));
        assertEquals("ca-app-pub-1088000000000000/1001", ConfigStore.getConfig("admobAd", ""));
        assertEquals("8", ConfigStore.getConfig("bannerPos", "")); // ad_control of the local settings
        assertTrue(AdManager.getInstance().hasAds(AdType.AD));
        assertTrue(AdManager.getInstance().hasAds(AdType.Video));
        assertTrue(AdManager.getInstance().hasAds(AdType.Banner));
        // 5 comes from the local settings; a cached server answer gives 7 instead.
        assertEquals(5, IxlaLinApi.next_show_time);
    }
}
