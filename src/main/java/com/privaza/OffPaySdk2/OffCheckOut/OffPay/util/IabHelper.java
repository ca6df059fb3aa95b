/*
 * Wraps the Play Store billing service that startSetup binds. A purchase is launched on an
 * Activity and finished by handleActivityResult; inventory queries and consumes run on new threads
 * and report on the main looper. Every call other than startSetup uses mService directly, so
 * setup's listener must report success first. launchPurchaseFlow, queryInventoryAsync and
 * consumeAsync share one busy flag, so only one of them runs at a time. Purchases are checked by
 * verify against the Base64 public key given to the constructor.
 */
package com.privaza.OffPaySdk2.OffCheckOut.OffPay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the Play Store's billing service (API version 3): setup, purchase flow,
 * inventory query and consumption. A purchase counts only when its signature
 * verifies against the app's public key (SHA1withRSA).
 */
public class IabHelper {
    /**
     * Codes of 0 and above come from the billing service itself. The negative -100x codes are made
     * only by this helper, for failures on its side.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";
    /**
     * These are the Bundle and Intent extra keys under which the service returns its answers.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Thrown at once by the async starters when the busy flag is already set. The caller's
     * listener is not called in that case.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * The worker threads post listener calls to this main-looper handler, so query and consume
     * listeners run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";
    private IInAppBillingService mService;
    /**
     * Holds the name of the running async operation, or null when idle. It is changed only through
     * the synchronized flagStartAsync and flagEndAsync.
     */
    private String mAsyncOperation = null;
    /**
     * launchPurchaseFlow saves the request code, listener and item type of the purchase in
     * progress, so handleActivityResult can match and use them.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept instead of an Activity. It serves for binding and for
        // the package name sent with every service call.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(mDebugTag, msg);
        }
    }

    /** Binds the Play Store's billing service; the listener learns whether billing can be used. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The listener hears from onServiceConnected once binding connects, or at once below if
        // bindService refuses.
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // The result starts as unavailable and is replaced only when asInterface yields a
                // service. If it yields null, the listener still hears unavailable.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                try {
                    if (mService != null) {
                        // Asks whether API version 3 is supported for one-time products only;
                        // subscriptions are not checked here.
                        int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        // Any non-zero code from the service becomes the result's code; for
                        // example, 3 reports billing unavailable.
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported.");
                    }
                } catch (Exception e) {
                    // Any failure of the call is reported as IABHELPER_REMOTE_EXCEPTION, not only
                    // RemoteException.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                logDebug("Setup finished: " + result);
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // mService is cleared on disconnect. Later calls then fail until the system
                // reconnects and onServiceConnected sets it again and calls the listener once
                // more.
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package means only the Play Store app can answer the bind. Android 5.0 and
        // later also refuse implicit service intents.
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            // bindService returned false, so no connection callback will come, and the listener is
            // told here on the caller's thread.
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Public entry for one-time products. The subscription variant below differs only in the item
     * type it passes.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                    OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // Sets the busy flag first. Every failure path below clears it. A successful launch leaves
        // it set until handleActivityResult runs.
        flagStartAsync("launchPurchaseFlow");
        try {
            // extraData is sent as the developer payload. The returned Bundle's RESPONSE_CODE
            // tells whether a buy intent was made.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
            // Bundle.getInt gives 0 when the key is absent, and 0 equals OK.
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // State is saved before launching, so handleActivityResult can match the request code
            // and reach the right listener.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            // Starts the Play Store's purchase screen. Its result comes back through the
            // Activity's onActivityResult, which has to pass it to handleActivityResult to finish
            // the flow and clear the flag.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // This catch covers a null service, a missing pending intent and a failed send alike.
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e), null);
        }
    }

    /** Takes the Play Store's answer to the purchase flow; false when the request code is not ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Both a matching request code and a pending listener are needed. The listener is cleared
        // below, so a second delivery of the same result returns false.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // The flag is cleared before the outcome is worked out, so the next operation can start
        // even if parsing fails.
        flagEndAsync();
        IabResult result;
        Purchase purchase = null;
        // Cases are tried in order: cancel, then null data or another result code, then a service
        // error code, then parse and verify. A missing RESPONSE_CODE extra reads as 0, which means
        // OK. Example: RESULT_OK with RESPONSE_CODE 7 gives a result with code 7 and no purchase.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (data == null || resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data or unknown result in IAB activity result.");
        } else if (data.getIntExtra(RESPONSE_CODE, 0) != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(data.getIntExtra(RESPONSE_CODE, 0), "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            try {
                // The Purchase is built before verification, so when the signature fails the
                // listener still gets the parsed purchase with the failure code.
                purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
                result = verify(purchaseData, signature) ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                        : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
            } catch (Exception e) {
                // Reached when the purchase data does not parse as JSON; purchase then stays null.
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        logDebug("Purchase finished: " + result);
        // The listener is copied and cleared before the call. A listener that starts a new
        // purchase flow is then not wiped out afterwards.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Asks for the in-app purchases the user owns; only those whose signature verifies are listed. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Throws at once if another operation holds the flag; otherwise the query runs on a new
        // thread.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = new Inventory();
                try {
                    // The null continuation token asks for the first page of owned one-time
                    // products. Subscriptions are not queried.
                    Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                    int response = owned.getInt(RESPONSE_CODE);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Error refreshing inventory (querying owned items).");
                    } else {
                        ArrayList<String> purchases = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                        ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                        // The two lists are paired by index. An entry whose signature fails is
                        // only logged and left out of the inventory. A missing list ends in the
                        // catch below as an error result.
                        for (int i = 0; i < purchases.size(); i++) {
                            if (verify(purchases.get(i), signatures.get(i))) {
                                inv.mPurchases.add(new Purchase(ITEM_TYPE_INAPP, purchases.get(i), signatures.get(i)));
                            } else {
                                logDebug("Purchase signature verification FAILED: " + purchases.get(i));
                            }
                        }
                    }
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
                }
                // The flag is cleared on the worker thread before the result is posted, so the
                // listener may start another operation right away.
                flagEndAsync();
                final IabResult queryResult = result;
                final Inventory inventory = inv;
                // The values are copied to finals for the posted Runnable, which delivers them on
                // the main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(queryResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Consumes one purchase by its token on a new thread. The listener is posted to the main
     * thread and gets the purchase back with the result.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // Any code from the service becomes the result code; only 0 gives the success
                    // message.
                    int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming: " + e);
                }
                flagEndAsync();
                final IabResult consumeResult = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, consumeResult);
                    }
                });
            }
        }).start();
    }

    /**
     * synchronized because the flag is set on the caller's thread and cleared on worker threads.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
    }

    private synchronized void flagEndAsync() {
        mAsyncOperation = null;
    }

    /**
     * Rebuilds the RSA key from the X.509-encoded Base64 string on each call. It then checks a
     * SHA1withRSA signature over the UTF-8 bytes of the exact JSON text.
     */
    private boolean verify(String signedData, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Signature verification failed: " + e);
            return false;
        }
    }
}
