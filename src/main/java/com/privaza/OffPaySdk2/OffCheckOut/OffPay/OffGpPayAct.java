/*
 * Hosts a single purchase. GooglePayChannel.pay sets the static helper and callback through
 * setBillingHandles, then starts this activity with point, productId, payStr, price and ItemType
 * extras. onCreate launches the subscription or in-app flow, onActivityResult feeds the result
 * back to IabHelper, and purchaseFinishedListener either reports failure or consumes the purchase.
 * consumeFinishedListener reports success, and the activity finishes once the flow ends.
 */
package com.privaza.OffPaySdk2.OffCheckOut.OffPay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.d.flurryanalytics.FlurryHelper;
import com.privaza.OffPaySdk2.PaymentCallback;
import com.privaza.OffPaySdk2.log.PayRecordStore;
import com.privaza.OffPaySdk2.OffCheckOut.OffPay.util.IabHelper;
import com.privaza.OffPaySdk2.OffCheckOut.OffPay.util.IabResult;
import com.privaza.OffPaySdk2.OffCheckOut.OffPay.util.Purchase;

public class OffGpPayAct extends Activity {

	/**
	 * Static because the system creates the activity from an Intent. If it is not set before
	 * launch, onCreate throws inside its try and reports failure.
	 */
	private static IabHelper billingHelper;
	private static PaymentCallback paymentCallback;
	private int point = 0;
	private String productId = "";
	private String payStr = "";
	private String price = "";
	private String itemType = "";

	public static void setBillingHandles(IabHelper iabHelper,
			PaymentCallback paymentCb) {
		billingHelper = iabHelper;
		paymentCallback = paymentCb;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("PaymentGpPay", "onCreate");
		Intent intent = getIntent();// 获取Intent对象
		if (intent != null) {
			// -1 when the extra is absent.
			point = intent.getIntExtra("point", -1);
			productId = intent.getStringExtra("productId");
			payStr = intent.getStringExtra("payStr");
			price = intent.getStringExtra("price");
			itemType= intent.getStringExtra("ItemType");
			
			Log.i("PaymentGpPay", "payment ---->" + point + "<>" + productId
					+ "<>" + payStr + "<>" + price + "<>" + itemType);
		}
		try {
			
			// A missing ItemType extra leaves itemType null, so this throws and the catch reports
			// failure (2) and finishes.
			if(itemType.equals("subs")){
				// IabHelper matches request code 10001 in handleActivityResult.
				billingHelper.launchSubscriptionPurchaseFlow(this, productId, 10001,
						purchaseFinishedListener, "");
			}else{
				billingHelper.launchPurchaseFlow(this, productId, 10001,
					purchaseFinishedListener, "");
			}
			 
		} catch (Exception e) {
			e.printStackTrace();
			if (paymentCallback != null) {
				paymentCallback.onPayResult(2, new String[] {
						String.valueOf(point), payStr });
			}
			finish();
		}
	}

	IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.i("PaymentGpPay", "result=" + result.getResponse() + "|"
					+ result.getMessage());
			if (null == billingHelper) {
				finish();
			} else {
				if (result.isFailure()) {
					Log.i("PaymentGpPay", " onCreate pay fail ");
					// On failure the last argument is 0, and FlurryHelper is not called on this
					// path.
					PayRecordStore.getInstance(OffGpPayAct.this).sendPayLog(2,
							point, price, 0);
					if (paymentCallback != null) {
						if (payStr != null && !"".equals(payStr)) {
							paymentCallback
									.onPayResult(2, new String[] {
											String.valueOf(point), payStr });
						} else {
							paymentCallback.onPayResult(2, new String[] {
									String.valueOf(point), "" });
						}
					}
					finish();
				} else {
					if (result.isSuccess()) {
						try {
							// A successful purchase is consumed before success is reported, so the
							// product can be bought again.
							consumePurchase(purchase);
						} catch (Exception e) {
							e.printStackTrace();
							finish();
						}
					}
				}
			}
		}
	};

	/**
	 * If another async operation is running, the activity finishes with no callback. The purchase
	 * stays owned, and GooglePayChannel's polling query later consumes and reports it.
	 */
	private void consumePurchase(final Purchase purchase) {
		runOnUiThread(new Runnable() { // 利用runOnUiThread实现UI操作
					@Override
					public void run() {
						try {
							billingHelper.consumeAsync(purchase,
									consumeFinishedListener);
						} catch (IabHelper.IabAsyncInProgressException e) {
							e.printStackTrace();
							finish();
						}
						Log.d("PaymentGpPay", "Purchase:" + purchase.toString());
					}
				});
		return;
	}

	/**
	 * Only a successful consume triggers the success callback. A failed consume just finishes,
	 * leaving the purchase to GooglePayChannel's inventory queries.
	 */
	private IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) {
				try {
					Log.i("PaymentGpPay", " onCreate pay success ");
					PayRecordStore.getInstance(OffGpPayAct.this).sendPayLog(2,
							point, price, 1);
					FlurryHelper.chargeSuccess(point, price,"0");
					if (paymentCallback != null) {
						if (payStr != null && !"".equals(payStr)) {
							paymentCallback
									.onPayResult(1, new String[] {
											String.valueOf(point), payStr });
						} else {
							paymentCallback.onPayResult(1, new String[] {
									String.valueOf(point), "" });
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			}
			finish();
		}
	};

	/**
	 * Results must reach IabHelper, or purchaseFinishedListener never runs; with no helper the
	 * result is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("PaymentGpPay", " onActivityResult");
		if ( billingHelper != null) {
			 
			if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {

				Log.i("PaymentGpPay", " onActivityResult helper!=null");

				super.onActivityResult(requestCode, resultCode, data);
			} else {

				Log.i("GpPayActivity", "onActivityResult handled by IABUtil.");
			}
		}
	}
}
