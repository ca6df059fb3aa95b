/*
 * Static entry points the game calls. onCreate records the activity and, on its first call, takes
 * PayProvider's unityCallback as the result callback and initialises PayProvider. doCharge and
 * offerCharge check connectivity on the UI thread; offline, they show a toast and report failure
 * (2) at once, otherwise they pass the point to PayProvider.pay with false or true as the last
 * argument. getPaymentCb exposes the callback to the channel code, and onCreate must run before
 * any charge.
 */
package com.privaza.OffPaySdk2;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.privaza.OffPaySdk2.payment.PayProvider;
import com.privaza.OffPaySdk2.util.PayUtils;

/**
 * 支付SDK对外接口
 */
public class OffPayApi {
	public static String cur_pay_version = "2.0.3";
	/**
	 * Set inside onCreate's UI-thread runnable, so a charge made right after onCreate returns can
	 * still see null.
	 */
	private static Activity mGameActivity = null;
	private static PaymentCallback mResultCb;
	/**
	 * Holds the last payStr given to doCharge(int, String) or offerCharge; the offline failure
	 * report sends it, and doCharge(int) alone reuses the previous value.
	 */
	public static String PayStr = "";
	public static String Paystr = null;
	private OffPayApi() {
	}
	public static Activity act=null;
	/**
	 * 初始化
	 * 
	 * @param activity
	 */
	public static void onCreate(final Activity activity) {
		// Work is posted to the UI thread, so the activity and callback are not set when this
		// method returns.
		Log.d("PaymentGpPay", "初始化init");
		activity.runOnUiThread(new Runnable() {
			public void run() {
				mGameActivity = activity;
				// Only the first call sets the callback and initialises PayProvider; later calls
				// only replace the activity.
				if (null == mResultCb) {
					mResultCb = PayProvider.getInstance().unityCallback  ;
					PayProvider.getInstance().init(activity);
				}
			}
		});		
	}

	/**
	 * 计费接口
	 * 
	 * @param point
	 *            计费点
	 */
	public static void doCharge(final int point) {
		// Ignored without any callback until onCreate's runnable has set the activity.
		Log.d("PaymentGpPay", "费用" + point);
		if (mGameActivity != null) {
			mGameActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (!PayUtils.isNetworkConnected(mGameActivity)) {
						Toast.makeText(mGameActivity, "请检查网络后重试！", Toast.LENGTH_SHORT)
								.show();
						Log.e("PaymentGpPay",
								"doCharge:"
										+ PayUtils.isNetworkConnected(mGameActivity));
						mResultCb.onPayResult(2, new String[] { String.valueOf(point), PayStr });
						return;
					}
					// payStr is not passed on here; offerCharge makes the same call with true.
					PayProvider.getInstance().pay(mGameActivity,
							mResultCb, point, false);
					
				}
			});
		
		}
	}
	
	/**
	 * 计费接口带参数
	 * 
	 * @param point
	 *            计费点
	 *            
	 *            @param payStr
	 *            透传参数
	 */
	public static void doCharge(final int point ,final String payStr ) {
		
		Log.d("PaymentGpPay", "费用" + point+payStr);
		 // Stored before delegating, so the offline failure report in doCharge(int) carries it.
		 PayStr=payStr;
		doCharge(point);
	}

	/**
	 * 订阅计费接口
	 * 
	 * @param point
	 *            计费点
	 */
	public static void offerCharge(final int point, final String payStr) {
		PayStr=payStr;
		// Needs onCreate to have run: with a null mGameActivity this line throws, because there is
		// no null check as in doCharge.
		mGameActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (!PayUtils.isNetworkConnected(mGameActivity)) {
					Toast.makeText(mGameActivity, "请检查网络后重试！", Toast.LENGTH_SHORT)
							.show();
					Log.e("PaymentGpPay",
							"doCharge:"
									+ PayUtils.isNetworkConnected(mGameActivity));
					mResultCb.onPayResult(2, new String[] { String.valueOf(point), PayStr });
					return;
				}
				PayProvider.getInstance().pay(mGameActivity, mResultCb,
						point, true);
			}
		});		
	}	
	
	/**
	 * 获取支付结果处理接口
	 * 
	 * @return
	 */
	public static PaymentCallback getPaymentCb() {
		// Null until onCreate's runnable has run.
		return mResultCb;
	}

	
	/**
	 * 设置交易系统名
	 * 
	 * @param name
	 *            交易系统名
	 */
	public static void setHandleName(String name) {
		// A null or empty name throws NullPointerException instead of being ignored.
		if (name != null && !name.equals("")) {
			PayProvider.unityGameObject = name;
		} else {
			throw new NullPointerException("handle name is null");
		}
	}

	private OffPayApi(Context context) {
	}

	/**
	 * 初始化, 第二个参数不使用
	 * 
	 * @param activity
	 */
	public static void onCreate(final Activity activity, String str) {
		// Same behaviour as onCreate(Activity); str is ignored.
		Log.d("PaymentGpPay", "初始化init");
		activity.runOnUiThread(new Runnable() {
			public void run() {
				mGameActivity = activity;
				if (null == mResultCb) {
					mResultCb = PayProvider.getInstance().unityCallback  ;
					PayProvider.getInstance().init(activity);
				}
			}
		});		
	}

	/**
	 * 计费接口, 后两个参数不使用
	 * 
	 * @param point
	 *            计费点
	 */
	public static void doCharge(final int point, final String payStr, int option) {
		// Unlike doCharge(int, String), this does not store payStr in PayStr, so an offline
		// failure reports the previous PayStr.
		Log.d("PaymentGpPay", "费用" + point);
		if (mGameActivity != null) {
			mGameActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (!PayUtils.isNetworkConnected(mGameActivity)) {
						Toast.makeText(mGameActivity, "请检查网络后重试！", Toast.LENGTH_SHORT)
								.show();
						Log.e("PaymentGpPay",
								"doCharge:"
										+ PayUtils.isNetworkConnected(mGameActivity));
						mResultCb.onPayResult(2, new String[] { String.valueOf(point), PayStr });
						return;
					}
					PayProvider.getInstance().pay(mGameActivity,
							mResultCb, point, false);
				}
			});
		}
	}

	/**
	 * 订阅计费接口, 第三个参数不使用
	 * 
	 * @param point
	 *            计费点
	 */
	public static void offerCharge(final int point, final String payStr, int option) {
		// Same as offerCharge(int, String); option is ignored.
		PayStr=payStr;
		mGameActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (!PayUtils.isNetworkConnected(mGameActivity)) {
					Toast.makeText(mGameActivity, "请检查网络后重试！", Toast.LENGTH_SHORT)
							.show();
					Log.e("PaymentGpPay",
							"doCharge:"
									+ PayUtils.isNetworkConnected(mGameActivity));
					mResultCb.onPayResult(2, new String[] { String.valueOf(point), PayStr });
					return;
				}
				PayProvider.getInstance().pay(mGameActivity, mResultCb,
						point, true);
			}
		});
	}

	/**
	 * 设置交易系统名, 第二个参数不使用
	 * 
	 * @param name
	 *            交易系统名
	 */
	public static void setHandleName(String name, String key) {
		// Same check as setHandleName(String); key is ignored.
		if (name != null && !name.equals("")) {
			PayProvider.unityGameObject = name;
		} else {
			throw new NullPointerException("handle name is null");
		}
	}

}
