package com.privaza.OffPaySdk2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.android.vending.billing.PlayStoreStandIn;
import com.d.flurryanalytics.FlurryHelper;
import com.privaza.OffPaySdk2.OffCheckOut.OffPay.OffGpPayAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStandIn;
import support.FreshSandbox;
import support.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshSandbox.class)
public class PaymentsTest {
    /**
     * Store queries are keyed by this package, so it must match the game's own.
     */
    private static final String PACKAGE = "com.privaza.gp.june";
    private BackendStandIn backend;
    private PlayStoreStandIn store;
    private Activity game;

    /** The game starts payments with the Play Store on the device; billing is set up. */
    private void start() throws Exception {
        backend = Game.backend();
        store = Game.playStore();
        game = Game.activity();
        OffPayApi.onCreate(game);
        OffPayApi.setHandleName("Shop");
        Game.settle();
    }

    /** The purchase screen the charge opened, as the game's device shows it. */
    private OffGpPayAct payScreen() throws Exception {
        // Robolectric only records the started intent. The purchase screen is built from that
        // intent and taken through setup() here.
        assertTrue(Game.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null));
        return Robolectric.buildActivity(OffGpPayAct.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    /** What the Play Store's purchase screen answers when the user buys. */
    private static Intent storeAnswer() {
        // FLAG_NO_CREATE only finds an existing PendingIntent and returns null instead of making
        // one. The store must have made the buy intent first.
        PendingIntent buy = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        return shadowOf(buy).getSavedIntent();
    }

    private static String token(Intent answer) throws Exception {
        // The purchase token, used to consume the purchase ahead of the game.
        return new org.json.JSONObject(answer.getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken");
    }

    @Test
    public void doChargeBuysTheProductOfThePoint() throws Exception {
        start();
        // Flurry is switched on so that the events checked at the end are logged.
        FlurryHelper.flurryInit(game);
        FlurryHelper.flurrySwitch(true);
        store.setPaid(true);
        OffPayApi.doCharge(1, "gold");
        OffGpPayAct pay = payScreen();
        Intent answer = storeAnswer();
        assertTrue(answer.getStringExtra("INAPP_PURCHASE_DATA").contains("\"productId\":\"com.ixlalin.coins100\""));
        // Feeds the store's answer back as the result of the request the screen made.
        shadowOf(pay).callOnActivityResult(shadowOf(pay).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, answer);

        // The first field is 1 on success and 2 otherwise. Then come the charge point and the text
        // passed to doCharge.
        assertTrue(Game.waitFor(() -> Game.unityMessages().contains("Shop.handleResult(1,1,gold)")));
        assertTrue(pay.isFinishing());
        // A successful sale is consumed, so the store lists nothing still owned.
        assertEquals(0, store.getPurchases(3, PACKAGE, "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
        // A type 2 entry carries the result and price. A type 1 entry with result 0 is sent when
        // the charge starts.
        assertTrue(Game.waitFor(() -> !Game.received(backend, "\"type\":2,\"chargePoint\":1,\"result\":1,\"price\":\"0.99\"").isEmpty()));
        assertFalse(Game.received(backend, "POST /stats/Log/GpPayStatNew {\"type\":1,\"chargePoint\":1,\"result\":0").isEmpty());
        assertTrue(String.valueOf(Game.logs("FlurryAgent")).contains("charge_success {"));
        assertTrue(String.valueOf(Game.logs("FlurryAgent")).contains("do_charge {android_id="));
    }

    @Test
    public void unpaidStoreAnswersUserCancelled() throws Exception {
        start();
        // The store was never set paid, so the purchase fails as cancelled.
        OffPayApi.doCharge(1, "gems", 0);
        OffGpPayAct pay = payScreen();
        assertTrue(Game.waitFor(() -> Game.unityMessages().contains("Shop.handleResult(2,1,)")));
        // The failure goes to JavaInterface as well as to the named handler.
        assertTrue(Game.unityMessages().contains("JavaInterface.handleResult(2,1,)"));
        assertTrue(pay.isFinishing());
        assertTrue(Game.waitFor(() -> !Game.received(backend, "\"type\":2,\"chargePoint\":1,\"result\":0").isEmpty()));
    }

    @Test
    public void offerChargeBuysASubscription() throws Exception {
        start();
        store.setPaid(true);
        OffPayApi.doCharge(1, "coins"); // a sale before, in the same run
        shadowOf(payScreen()).callOnActivityResult(10001, Activity.RESULT_OK, storeAnswer());
        assertTrue(Game.waitFor(() -> Game.unityMessages().contains("Shop.handleResult(1,1,coins)")));
        // Cleared so payScreen waits for the offer's screen, not the first sale's.
        shadowOf(game).clearNextStartedActivities(); // the store screen of the first sale
        Thread.sleep(2100); // the payment channel's guard against repeated calls
        OffPayApi.offerCharge(2, "vip");
        OffGpPayAct pay = payScreen();
        // An offer charge asks the store for a subscription.
        assertEquals("subs", pay.getIntent().getStringExtra("ItemType"));
        shadowOf(pay).callOnActivityResult(10001, Activity.RESULT_OK, storeAnswer());
        assertTrue(Game.waitFor(() -> Game.unityMessages().contains("Shop.handleResult(1,2,vip)")));
    }

    @Test
    public void setHandleNameNamesTheReceiver() throws Exception {
        start();
        OffPayApi.setHandleName("Bank", "key");
        // With only a point and an unpaid store, the result has an empty third field.
        OffPayApi.doCharge(1);
        payScreen();
        assertTrue(Game.waitFor(() -> Game.unityMessages().contains("Bank.handleResult(2,1,)")));
        try {
            // An empty name is refused with a NullPointerException carrying this message.
            OffPayApi.setHandleName("");
            fail();
        } catch (NullPointerException expected) {
            assertEquals("handle name is null", expected.getMessage());
        }
    }

    @Test
    public void purchasesLeftUnconsumedAreConsumedAtSetup() throws Exception {
        backend = Game.backend();
        store = Game.playStore();
        store.setPaid(true);
        store.getBuyIntent(3, PACKAGE, "com.ixlalin.coins100", "inapp", ""); // bought, then the game died
        game = Game.activity();
        OffPayApi.setHandleName("Shop");
        // The handler name is set before onCreate, so the result of the consume done at setup has
        // a receiver.
        OffPayApi.onCreate(game, "");
        // Point 1 is the coins100 product, as in the first test, though no charge was made here.
        assertTrue(Game.waitFor(() -> Game.unityMessages().contains("Shop.handleResult(1,1,)")));
        assertEquals(0, store.getPurchases(3, PACKAGE, "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
    }

    @Test
    public void purchasesLeftUnconsumedAreConsumedOnBroadcastAndWhileCharging() throws Exception {
        start();
        store.setPaid(true);
        store.getBuyIntent(3, PACKAGE, "com.ixlalin.coins100", "inapp", "");
        game.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        assertTrue(Game.waitFor(() -> Game.unityMessages().contains("Shop.handleResult(1,1,)")));

        store.setPaid(false);
        OffPayApi.doCharge(2, "vip"); // starts the check every 20 s while charging
        payScreen();
        store.setPaid(true);
        store.getBuyIntent(3, PACKAGE, "com.ixlalin.coins100", "inapp", "");
        assertTrue(Game.waitFor(() -> {
            // Skipped on every poll, so each 20 s wait passes at once.
            Game.skipSleeps("com.privaza.OffPaySdk2.OffCheckOut.OffPay.GooglePayChannel");
            // Two results: one from the broadcast and one from the check made while charging.
            return Game.unityMessages().stream().filter("Shop.handleResult(1,1,)"::equals).count() == 2;
        }));
    }

    @Test
    public void billingUnavailableFailsAtOnce() throws Exception {
        Game.backend();
        game = Game.activity();
        OffPayApi.onCreate(game);
        OffPayApi.setHandleName("Shop");
        Game.settle();
        OffPayApi.doCharge(1, "gold");
        // Fails synchronously. No wait is needed and no screen is started.
        assertTrue(Game.unityMessages().contains("Shop.handleResult(2,1,gold)"));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void badSignatureFails() throws Exception {
        start();
        store.setPaid(true);
        OffPayApi.doCharge(1, "gold");
        OffGpPayAct pay = payScreen();
        Intent answer = storeAnswer();
        // Changing the first four characters breaks the signature, so the purchase is left owned.
        answer.putExtra("INAPP_DATA_SIGNATURE", "AAAA" + answer.getStringExtra("INAPP_DATA_SIGNATURE").substring(4));
        shadowOf(pay).callOnActivityResult(10001, Activity.RESULT_OK, answer);
        assertTrue(Game.waitFor(() -> Game.unityMessages().contains("Shop.handleResult(2,1,gold)")));
        assertEquals(1, store.getPurchases(3, PACKAGE, "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
    }

    @Test
    public void consumeFailureGivesNoSuccess() throws Exception {
        start();
        store.setPaid(true);
        OffPayApi.doCharge(1, "gold");
        OffGpPayAct pay = payScreen();
        Intent answer = storeAnswer();
        // The game's own consume then fails, and no result at all is sent, not even a failure.
        store.consumePurchase(3, PACKAGE, token(answer)); // no longer owned when the game consumes it
        shadowOf(pay).callOnActivityResult(10001, Activity.RESULT_OK, answer);
        assertTrue(Game.waitFor(pay::isFinishing));
        // Settles first, so a late message would show up.
        Game.settle();
        assertTrue(Game.unityMessages().isEmpty());
    }

    @Test
    public void noNetworkFailsAtOnceWithAToast() throws Exception {
        start();
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network means the charge fails at once, before any screen opens.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        OffPayApi.doCharge(1, "gold");
        assertEquals("请检查网络后重试！", ShadowToast.getTextOfLatestToast());
        assertTrue(Game.unityMessages().contains("Shop.handleResult(2,1,gold)"));
    }
}
