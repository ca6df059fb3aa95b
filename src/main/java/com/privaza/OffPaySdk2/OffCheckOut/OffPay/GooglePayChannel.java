/*
 * Drives in-app billing through IabHelper. init reads the key and product list from ProductConfig
 * and builds the helper on the UI thread; once setup succeeds it listens for purchase-update
 * broadcasts and queries owned items. pay maps a point to a product, saves the caller's payStr
 * under that productId in the "pay_file" preferences, and hands the helper and callback to
 * OffGpPayAct, which runs the purchase screen. Inventory queries run at setup, on each broadcast
 * and every 20 seconds once polling starts; each owned purchase they return is consumed, and
 * consumeListener reports it to OffPayApi's callback with the saved payStr.
 */
package com.privaza.OffPaySdk2.OffCheckOut.OffPay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.d.flurryanalytics.FlurryHelper;
import com.privaza.OffPaySdk2.channel.BasePayChannel;
import com.privaza.OffPaySdk2.log.PayRecordStore;
import com.privaza.OffPaySdk2.config.ProductConfig;
import com.privaza.OffPaySdk2.OffCheckOut.OffPay.util.IabBroadcastReceiver;
import com.privaza.OffPaySdk2.OffCheckOut.OffPay.util.IabHelper;
import com.privaza.OffPaySdk2.OffCheckOut.OffPay.util.IabResult;
import com.privaza.OffPaySdk2.OffCheckOut.OffPay.util.Inventory;
import com.privaza.OffPaySdk2.OffCheckOut.OffPay.util.Purchase;
import com.privaza.OffPaySdk2.OffPayApi;
import com.privaza.OffPaySdk2.util.PayUtils;

import java.util.ArrayList;
import java.util.List;

public class GooglePayChannel extends BasePayChannel implements
		IabBroadcastReceiver.IabBroadcastListener {
	/**
	 * Null until the runnable in init creates it, so the listeners, the poll handler and
	 * receivedBroadcast all check it before use.
	 */
	private IabHelper billingHelper;
	private Activity activity = null;
	/**
	 * 0 before setup reports back, 1 if startSetup failed, 2 once it succeeded; pay launches a
	 * purchase only at 2.
	 */
	private int setupState = 0;
	private String publicKey;
	/**
	 * Filled from ProductConfig in init; pay and consumeListener scan it linearly to translate
	 * between pointId and productId.
	 */
	private ArrayList<ProductConfig.ProductItem> productItems = null;

	/**
	 * Handles every inventory query result: on success, each purchase the account still owns is
	 * handed to consumePurchase, so it is consumed and reported through consumeListener.
	 */
	IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (billingHelper == null)
				return;
			if (result.isFailure()) {
				Log.i("PaymentGpPay", "Failed to query inventory: " + result);
			} else {
				Log.i("PaymentGpPay", "Query inventory was successful.");
				final List<Purchase> purchases = inv.getAllPurchases();
				Log.d("PaymentGpPay", "mpurchases: " + purchases.toString());
				if (purchases == null || purchases.isEmpty()) {
					return;
				}

				// Runs on a background thread, but consumePurchase posts each consumeAsync back to
				// the UI thread.
				new Thread(new Runnable() {
					public void run() {
						try {
							for (Purchase purchase : purchases) {
								consumePurchase(purchase);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
	};

	/**
	 * Reports a consumed purchase: it looks up the point and price for the SKU and the payStr
	 * saved under it by pay, then calls back with 1 on success or 2 on failure. The point stays 0
	 * and the price empty when the SKU is not in productItems.
	 */
	IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.i("PaymentGpPay", "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			if (null == billingHelper)
				return;
			try {
				String productId = purchase.getSku();
				// Empty when pay never stored a payStr for this product.
				String payStr = activity.getSharedPreferences("pay_file", Context.MODE_PRIVATE).getString(
						productId, "");
				int point=0;
				String price="";
				for (int i = 0; i < productItems.size(); i++) {

					if (productId.equals(productItems.get(i).productId)) {
						// A non-numeric pointId throws here, and the outer catch then ends the
						// method without any callback.
						point = Integer.parseInt(productItems.get(i).pointId);						
						price = productItems.get(i).price;
						break;
					}
				}
				if (result.isSuccess()) {
					try {
						// The last argument is 1 on this success path, as in OffGpPayAct's success
						// log.
						PayRecordStore.getInstance(activity).sendPayLog(2, point,
								price, 1);
						FlurryHelper.chargeSuccess(point, price,"0");
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (OffPayApi.getPaymentCb() != null) {
						// Both branches send [point, payStr]; with no saved payStr the second
						// element is "".
						if (!"".equals(payStr)) {
							OffPayApi.getPaymentCb().onPayResult(1,
									new String[] { String.valueOf(point),
											payStr });
						} else {
							OffPayApi.getPaymentCb().onPayResult(1,
									new String[] { String.valueOf(point), "" });
						}
					}
				} else {
					if (OffPayApi.getPaymentCb() != null) {
						if (!"".equals(payStr)) {
							OffPayApi.getPaymentCb().onPayResult(2,
									new String[] { String.valueOf(point),
											payStr });
						} else {
							OffPayApi.getPaymentCb().onPayResult(2,
									new String[] { String.valueOf(point), "" });
						}

					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Returns true at once. The helper is built later on the UI thread, so setupState stays 0 and
	 * pay reports failure until startSetup calls back.
	 */
	@Override
	public boolean init(Activity activity) {
		Log.i("PaymentGpPay", "initPay");
		this.activity = activity;

		this.publicKey = ProductConfig.getInstance(activity).getGpKey();
		this.productItems=ProductConfig.getInstance(activity).getGoodsList();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Without a key no helper is created, billingHelper stays null, and every later
				// pay reports failure.
				if (null == publicKey || "".equals(publicKey)) {
					PayUtils.getInstance().showAlert(activity,
							"请检查配置文件的gpKey值");
					return;
				}

				billingHelper = new IabHelper(GooglePayChannel.this.activity,
						publicKey);

				billingHelper.enableDebugLogging(true, "PaymentGpPay");

				billingHelper
						.startSetup(new IabHelper.OnIabSetupFinishedListener() {
							public void onIabSetupFinished(IabResult result) {
								if (!result.isSuccess()) {
									Log.i("PaymentGpPay", "initPay failed");
									setupState = 1;
									return;
								}

								if (null == billingHelper) {
									return;
								}
								Log.i("PaymentGpPay", "initPay success");
								setupState = 2;

							    // Registered only after a successful setup, so receivedBroadcast
							    // runs whenever purchases are reported as updated.
							    IabBroadcastReceiver mBroadcastReceiver = new IabBroadcastReceiver(
										GooglePayChannel.this);
								IntentFilter broadcastFilter = new IntentFilter(
										"com.android.vending.billing.PURCHASES_UPDATED");
								GooglePayChannel.this.activity.registerReceiver(
										mBroadcastReceiver, broadcastFilter);
								try {
									 
									// The first query right after setup consumes whatever the
									// account still owns.
									billingHelper
											.queryInventoryAsync(queryInventoryListener);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
			}
		});
		return true;
	}

	/**
	 * Posts consumeAsync to the UI thread; the outcome arrives in consumeListener. If another
	 * async operation is running, consumeAsync throws, and that purchase waits for a later
	 * inventory query.
	 */
	private void consumePurchase(final Purchase purchase) {
		activity.runOnUiThread(new Runnable() { // 利用runOnUiThread实现UI操作
					@Override
					public void run() {
						try {
							 billingHelper.consumeAsync(purchase, consumeListener);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		return;
	}

	/**
	 * Set by pay and cleared by a helper thread 2000 ms later. Any pay call in that window returns
	 * with no callback.
	 */
	private boolean queryThrottled = false;
	@Override
	public void pay(final Activity activity, Object... args) {
	
		if (queryThrottled)
			return;

		queryThrottled = true;
		new Thread() {
			public void run() {
				try {
					Thread.sleep(2000);
					queryThrottled = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

		String productId = "";
		String payStr = "";
		String price = "";
		boolean subscription = false;
		// Expects args[0] as the point, args[1] as payStr and the last element as a Boolean
		// subscription flag; a null args does nothing.
		if (args != null) {
			int point = Integer.parseInt(String.valueOf(args[0]));
			try {
				// If no item matches, productId and price stay empty and are passed on as such.
				for (int i = 0; i < productItems.size(); i++) {
					if (point == Integer.parseInt(productItems.get(i).pointId)) {
						productId = productItems.get(i).productId;		
						price = productItems.get(i).price;
						break;
					}

				}
				payStr = String.valueOf(args[1]);
				subscription = (Boolean) args[args.length - 1];

				PayRecordStore.getInstance(activity).sendPayLog(1, point, price, 0);
				FlurryHelper.doCharge(point, price,"0");
				Log.d("PaymentGpPay", "初始化" + productId + " " + payStr + " "
						+ subscription);
					// 获取SharedPreferences对象
				SharedPreferences sp = activity.getSharedPreferences(
						"pay_file", Context.MODE_PRIVATE);
				// 存入数据
				String strPaystr = sp.getString(productId, "");
				// Stores payStr under productId only when it is non-empty and differs from the
				// stored value, so consumeListener can recover it even after OffGpPayAct is gone.
				// An empty payStr leaves any earlier value in place, and consumeListener will
				// report that value.
				if ("".equals(strPaystr) || !payStr.equals(strPaystr)) {
					if (!"".equals(payStr)) {
						SharedPreferences.Editor editor = sp.edit();
						editor.putString(productId, payStr);
						editor.commit();
					}
				}
				// Reports failure (2) at once until setup has succeeded.
				if (null == billingHelper || setupState != 2) {
					if (OffPayApi.getPaymentCb() != null) {
						OffPayApi.getPaymentCb().onPayResult(2,
								new String[] { String.valueOf(point), payStr });
					}
				} else {				 
					// OffGpPayAct reads these statics in onCreate, so they must be set before
					// startActivity.
					OffGpPayAct.setBillingHandles(billingHelper,
							OffPayApi.getPaymentCb());
					startPolling();
					Intent intent = new Intent(activity, OffGpPayAct.class);
					if (subscription) {
						intent.putExtra("ItemType", "subs");
					} else {
						intent.putExtra("ItemType", "inapp");
					}					 
					// Extra names match the keys OffGpPayAct reads in onCreate.
					intent.putExtra("point", point);
					intent.putExtra("productId", productId);
					intent.putExtra("payStr", payStr);
					intent.putExtra("price", price);
					activity.startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
				OffPayApi.getPaymentCb().onPayResult(2,new String[] { String.valueOf(point), payStr });
			}
		}
	}

	/**
	 * Static, so one polling thread serves the process even across several channel instances.
	 */
	public static boolean pollingStarted = false;

	/**
	 * Starts a single endless thread that sends message 1 to pollHandler every 20000 ms. The
	 * queries therefore run on the thread that created this object, through the handler.
	 */
	private synchronized void startPolling() {
		if (!pollingStarted) {
			pollingStarted = true;

			new Thread() {
				public void run() {
					while (true) {
						try {
							Thread.sleep(20000);
						} catch (Exception e) {
							e.printStackTrace();
						}
						pollHandler.sendEmptyMessage(1);
					}
				}
			}.start();
		}
	}

	/**
	 * Created with the no-argument Handler constructor, so it binds to the looper of the thread
	 * that constructs this channel.
	 */
	Handler pollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					if (null != billingHelper) {
						billingHelper
								.queryInventoryAsync(queryInventoryListener);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	/**
	 * Called by IabBroadcastReceiver on a purchase-update broadcast. The re-query lets
	 * queryInventoryListener consume purchases made outside OffGpPayAct; if a query is already
	 * running this throws, and the broadcast is ignored.
	 */
	@Override
	public void receivedBroadcast() {
		 
		try {
			if (null != billingHelper) {
				billingHelper.queryInventoryAsync(queryInventoryListener);
			}
		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
		}
	}

}
