package support;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;
import com.common.UrlConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

import static org.robolectric.Shadows.shadowOf;

/** What a game and its device do around the SDK: start the backend and the Play Store, run the main looper, read the logs. */
public final class Game {
    private Game() {
    }

    /** Starts the backend stand-in on the test data folder and points UrlConfig's URLs at it. */
    public static BackendStandIn backend() throws Exception {
        BackendStandIn backend = new BackendStandIn(new File("src/test/resources/backend"));
        // Only public static String fields are rewritten; a second call finds no .example hosts
        // left, so the URLs keep the first server's port.
        for (Field field : UrlConfig.class.getFields()) {
            if (field.getType() == String.class) {
                field.set(null, backend.local((String) field.get(null)));
            }
        }
        return backend;
    }

    /** Puts the Play Store stand-in where IabHelper binds the billing service. */
    public static PlayStoreStandIn playStore() {
        Application app = RuntimeEnvironment.getApplication();
        PlayStoreStandIn store = new PlayStoreStandIn(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    /** The game's activity, on a device with the Facebook app, which Facebook's interstitials and videos need. */
    public static Activity activity() {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
        return Robolectric.setupActivity(Activity.class);
    }

    /** Runs the main looper (delayed tasks too) while the SDK's threads work, until the condition holds; 10 s at most. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each turn advances the looper's clock by 50 ms, so delayed tasks fall due faster
            // than wall time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            // The 10 s limit is wall time; on timeout this returns false, and callers assert on
            // the result.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Lets the SDK work for a while, for checks that something did not happen. */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 1500;
        // The condition ignores the SDK, so this always waits the full 1.5 s.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The messages the SDK sent to the game engine. */
    public static List<String> unityMessages() {
        return logs("UnityPlayer");
    }

    /** The requests the backend got whose line contains the text. */
    public static List<String> received(BackendStandIn backend, String text) {
        List<String> found = new ArrayList<>();
        // Iterating a synchronized list needs its lock, since the server thread may add requests
        // meanwhile.
        synchronized (backend.received) {
            for (String request : backend.received) {
                if (request.contains(text)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    /** Ends the sleeps of the SDK's threads running the named code, as if that much time had passed. */
    public static void skipSleeps(String className) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith(className)) {
                    // Threads that are not asleep are interrupted too: their flag stays set and
                    // their next sleep ends at once. The prefix match may also catch the caller's
                    // own thread.
                    thread.interrupt();
                    break;
                }
            }
        }
    }
}
