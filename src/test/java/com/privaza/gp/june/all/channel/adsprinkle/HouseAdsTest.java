package com.privaza.gp.june.all.channel.adsprinkle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.common.UrlConfig;
import com.ixlalin.IxlaLinApi;
import com.privaza.gp.june.all.adconfig.PopConfig.AdType;
import com.privaza.gp.june.all.cache.AdManager;
import com.privaza.gp.june.all.channel.ChannelType;
import com.privaza.gp.june.all.channel.adsprinkle.manager.ImageCache;
import com.privaza.gp.june.all.channel.adsprinkle.ui.OffSprinkleAdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.BackendStandIn;
import support.FreshSandbox;
import support.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets its own sandbox, so the SDK's singletons and counts from one test never reach the
 * next.
 */
@RunWith(FreshSandbox.class)
public class HouseAdsTest {
    private static final String PUZZLE = "/media/img/puzzle.png";
    private BackendStandIn backend;

    /** A start on the server's settings, where the house ads serve interstitial position 1 and banner position 5. */
    private Activity start() throws Exception {
        backend = Game.backend();
        Activity activity = Game.activity();
        // The saved settings name .example hosts; local rewrites them to this run's port before
        // they are stored.
        String served = backend.local(new String(Files.readAllBytes(
                new File("src/test/resources/backend/config/api/Advert/ios_ad_config").toPath()), StandardCharsets.UTF_8));
        activity.getSharedPreferences("net_data_file", Context.MODE_PRIVATE).edit().putString("net_data_key", served).commit();
        IxlaLinApi.init(activity);
        // Zero puts the start time far back, so next_show_time has already passed and an
        // interstitial may show at once.
        IxlaLinApi.adStartTime = 0;
        return activity;
    }

    @Test
    public void interstitialFromTheHouseAds() throws Exception {
        Activity activity = start();
        assertTrue(Game.waitFor(() -> SprinkleChannel.getInstance().canShow(AdType.AD)));
        // Sent with an empty package_list; installedPackagesAreSkippedAndRemembered shows
        // getPackageList filled once a listed package is installed.
        assertFalse(Game.received(backend, "GET /media/jymg/ad?gameId=1088&channel_id=10&adversion=217&screen=1&package_list=&").isEmpty());

        IxlaLinApi.showAd(activity, "1");
        assertTrue(Game.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        // Robolectric only records started activities, so the ad screen is built by hand from the
        // recorded intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OffSprinkleAdActivity.class.getName(), started.getComponent().getClassName());
        OffSprinkleAdActivity ad = Robolectric.buildActivity(OffSprinkleAdActivity.class, started).setup().get();
        // The ad screen holds a frame with the image at index 0 and the close button at index 1.
        ViewGroup root = (ViewGroup) ad.findViewById(android.R.id.content);
        ViewGroup frame = (ViewGroup) root.getChildAt(0);
        ImageView image = (ImageView) frame.getChildAt(0);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        // Event 4 is awaited once the image is up and event 5 once it is clicked, each naming the
        // ad type and image.
        assertTrue(Game.waitFor(() -> !Game.received(backend, "\"event\":4,\"ad_type\":\"AD\",\"ad_name\":\"puzzle.png\"").isEmpty()));

        image.performClick();
        Intent store = shadowOf(ad).getNextStartedActivity();
        assertEquals("market://details?id=com.example.puzzle", store.getDataString());
        assertTrue(Game.waitFor(() -> !Game.received(backend, "\"event\":5,\"ad_type\":\"AD\",\"ad_name\":\"puzzle.png\"").isEmpty()));

        frame.getChildAt(1).performClick(); // close
        assertTrue(ad.isFinishing());
        assertEquals(1, AdManager.getInstance().getShowCount(ChannelType.sprinkle, AdType.AD));

        IxlaLinApi.adStartTime = 0; // past next_show_time, the next image
        assertTrue(Game.waitFor(() -> SprinkleChannel.getInstance().canShow(AdType.AD)));
        Thread.sleep(2100); // showAd's guard against repeated calls
        IxlaLinApi.showAd(activity, "1");
        assertTrue(Game.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertEquals(OffSprinkleAdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // puzzle.png was shown already, so the next list entry, farm, is served.
        assertEquals("com.example.farm", OffSprinkleAdActivity.adItem.getPackageName());
        assertEquals(2, AdManager.getInstance().getShowCount(ChannelType.sprinkle, AdType.AD));

        // adItem is static; with it null the ad screen has nothing to show and finishes on
        // creation.
        OffSprinkleAdActivity.adItem = null; // the screen made again after the process was ended
        assertTrue(Robolectric.buildActivity(OffSprinkleAdActivity.class).setup().get().isFinishing());
    }

    @Test
    public void bannerFromTheHouseAds() throws Exception {
        Activity activity = start();
        assertTrue(Game.waitFor(() -> SprinkleChannel.getInstance().canShow(AdType.Banner)));
        IxlaLinApi.showAd(activity, "5");
        FrameLayout container = SprinkleChannel.getInstance().getContainer();
        assertTrue(Game.waitFor(() -> container.getChildCount() == 1));
        ImageView banner = (ImageView) container.getChildAt(0);
        assertNotNull(((BitmapDrawable) banner.getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue(Game.waitFor(() -> !Game.received(backend, "\"event\":4,\"ad_type\":\"Banner\",\"ad_name\":\"racer.png\"").isEmpty()));

        // Closing hides the container rather than removing it; the same container shows the next
        // banner.
        IxlaLinApi.closeBannerAd(activity, "5", "a");
        assertEquals(View.GONE, container.getVisibility());
        assertTrue(Game.waitFor(() -> SprinkleChannel.getInstance().canShow(AdType.Banner)));
        Thread.sleep(2100); // showAd's guard against repeated calls
        IxlaLinApi.showAd(activity, "5"); // the next image
        assertTrue(Game.waitFor(() -> !Game.received(backend, "\"event\":4,\"ad_type\":\"Banner\",\"ad_name\":\"puzzle.png\"").isEmpty()));
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(2, AdManager.getInstance().getShowCount(ChannelType.sprinkle, AdType.Banner));
    }

    @Test
    public void eachImageShowsOnceADayAndAnImageThatWillNotLoadIsSkipped() throws Exception {
        Activity activity = start();
        assertTrue(Game.waitFor(() -> SprinkleChannel.getInstance().canShow(AdType.AD)));
        com.privaza.gp.june.all.channel.adsprinkle.manager.AdManager house =
                com.privaza.gp.june.all.channel.adsprinkle.manager.AdManager.getInstance();
        // Calling the house manager directly needs no 2 s pause between shows, unlike showAd.
        house.showFullScreen(activity);
        Robolectric.buildActivity(OffSprinkleAdActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        assertEquals("com.example.puzzle", OffSprinkleAdActivity.adItem.getPackageName());
        assertTrue(house.isShownToday("puzzle.png"));

        // The second show needs farm.png cached first; images are cached one after another in the
        // background.
        assertTrue(Game.waitFor(() -> ImageCache.getInstance().getBitmap(backend.base() + "/media/img/farm.png") != null));
        house.showFullScreen(activity);
        Intent farm = shadowOf(activity).getNextStartedActivity();
        assertNotNull(farm);
        assertEquals("com.example.farm", OffSprinkleAdActivity.adItem.getPackageName());
        // gone.png was requested but never cached: an image that will not load leaves no entry.
        assertFalse(Game.received(backend, "GET /media/img/gone.png").isEmpty());
        assertNull(ImageCache.getInstance().getBitmap(backend.base() + "/media/img/gone.png"));

        Robolectric.buildActivity(OffSprinkleAdActivity.class, farm).setup();
        Game.settle(); // the next image to cache is gone.png, which will not load
        // The failure count before the empty show; a show with nothing to serve adds exactly one.
        int failed = SprinkleChannel.getInstance().getChannelState(AdType.AD).count;
        house.showFullScreen(activity); // every image shown today, none cached: no fill
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(failed + 1, SprinkleChannel.getInstance().getChannelState(AdType.AD).count);
    }

    @Test
    public void installedPackagesAreSkippedAndRemembered() throws Exception {
        PackageInfo puzzle = new PackageInfo();
        puzzle.packageName = "com.example.puzzle";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(puzzle);
        start();
        com.privaza.gp.june.all.channel.adsprinkle.manager.AdManager house =
                com.privaza.gp.june.all.channel.adsprinkle.manager.AdManager.getInstance();
        assertTrue(Game.waitFor(() -> "com.example.puzzle".equals(house.getPackageList(RuntimeEnvironment.getApplication()))));
        assertTrue(Game.waitFor(() -> SprinkleChannel.getInstance().canShow(AdType.AD)));
        // The installed package's image is never fetched; farm.png is cached in its place.
        assertTrue(Game.received(backend, "GET " + PUZZLE).isEmpty());
        assertNotNull(ImageCache.getInstance().getBitmap(backend.base() + "/media/img/farm.png"));
    }

    @Test
    public void listWithStatusZeroIsAFailedLoad() throws Exception {
        backend = Game.backend();
        // Set after Game.backend, which rewrites every UrlConfig URL, and before init, which
        // requests the list.
        UrlConfig.URL_REQ_FULLAD = backend.base() + "/media/jymg/ad_off";
        IxlaLinApi.init(Game.activity());
        // The status 0 list counts as one failed load for both the interstitial and the banner,
        // and caches no image.
        assertTrue(Game.waitFor(() -> SprinkleChannel.getInstance().getChannelState(AdType.AD).count == 1));
        assertEquals(1, SprinkleChannel.getInstance().getChannelState(AdType.Banner).count);
        assertNull(ImageCache.getInstance().getBitmap(backend.base() + PUZZLE));
    }
}
