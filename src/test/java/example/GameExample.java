package example;

import android.app.Activity;

import com.d.flurryanalytics.FlurryHelper;
import com.ixlalin.IxlaLinApi;
import com.privaza.OffPaySdk2.OffCheckOut.OffPay.OffGpPayAct;
import com.privaza.OffPaySdk2.OffPayApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.BackendStandIn;
import support.Game;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game's part, as a Unity game plays it from its activity (the engine itself is not rebuilt):
 * it starts the SDK, shows ads at a few positions, charges and logs analytics, and prints what comes
 * back. Run by the README's start command; not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Index of the next Unity message to print, kept across calls so each call prints only what it
     * added.
     */
    private int seen = 0;

    @Test
    public void play() throws Exception {
        BackendStandIn backend = Game.backend();
        System.out.println("backend stand-in at " + backend.base() + "; Play Store stand-in answers unpaid");
        // The store answers unpaid, so the charge at the end ends with user cancelled.
        Game.playStore();
        Activity game = Game.activity();
        long start = System.currentTimeMillis();

        call("FlurryHelper.flurryInit, flurrySwitch(true)", () -> {
            FlurryHelper.flurryInit(game);
            FlurryHelper.flurrySwitch(true);
        });
        call("IxlaLinApi.init, setHandleName(\"GameManager\")", () -> {
            IxlaLinApi.init(game);
            IxlaLinApi.setHandleName(game, "GameManager");
        });
        call("OffPayApi.onCreate, setHandleName(\"GameManager\")", () -> {
            OffPayApi.onCreate(game);
            OffPayApi.setHandleName("GameManager");
        });
        call("IxlaLinApi.showAd(\"3\")  rewarded video", () -> IxlaLinApi.showAd(game, "3"));
        // Game.settle keeps the main looper running; a plain sleep would hold back the SDK's
        // posted work.
        while (System.currentTimeMillis() - start < 6000) { // play past next_show_time (5 s)
            Game.settle();
        }
        call("IxlaLinApi.showAd(\"1\")  interstitial", () -> IxlaLinApi.showAd(game, "1"));
        call("IxlaLinApi.showAd(\"1\")  interstitial again, inside the cooldown", () -> IxlaLinApi.showAd(game, "1"));
        call("IxlaLinApi.showAd(\"4\")  banner", () -> IxlaLinApi.showAd(game, "4"));
        call("IxlaLinApi.closeBannerAd", () -> IxlaLinApi.closeBannerAd(game));
        call("IxlaLinApi.showAd(\"99\")  a position the settings do not have", () -> IxlaLinApi.showAd(game, "99"));
        call("OffPayApi.doCharge(1, \"gold\")", () -> {
            OffPayApi.doCharge(1, "gold");
            // Robolectric only records the started activity, so the purchase screen is built here
            // by hand.
            if (Game.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null)) { // the device opens the purchase screen
                Robolectric.buildActivity(OffGpPayAct.class, shadowOf(game).getNextStartedActivity()).setup();
            }
        });
        System.out.println("analytics events: " + Game.logs("FlurryAgent"));
        backend.stop();
    }

    private interface Step {
        void run() throws Exception;
    }

    /** Makes one call as the game does, lets the SDK work for two seconds, then prints what the game got. */
    private void call(String what, Step step) throws Exception {
        System.out.println("\n> " + what);
        step.run();
        long end = System.currentTimeMillis() + 2100; // the SDK takes one show call per 2 s
        // waitFor, not Thread.sleep, so the main looper keeps running during the pause.
        Game.waitFor(() -> System.currentTimeMillis() > end);
        List<String> messages = Game.unityMessages();
        for (; seen < messages.size(); seen++) {
            System.out.println("< UnitySendMessage " + messages.get(seen));
        }
    }
}
