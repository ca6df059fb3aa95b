/*
 * Sends payment requests to the channel named in the configuration. init reads the Channel value
 * from ProductConfig, creates a GooglePayChannel for "GP" and initializes it. pay then forwards
 * each request to that channel, so init must run first. When no channel was set up or forwarding
 * throws, pay reports result 2 through the caller's callback instead. Two shared callbacks turn a
 * result into comma-joined text, and only unityCallback forwards it to Unity.
 */
package com.privaza.OffPaySdk2.payment;

import android.app.Activity;
import android.util.Log;

import com.privaza.OffPaySdk2.OffCheckOut.OffPay.GooglePayChannel;
import com.privaza.OffPaySdk2.OffPayApi;
import com.privaza.OffPaySdk2.PaymentCallback;
import com.privaza.OffPaySdk2.channel.BasePayChannel;
import com.privaza.OffPaySdk2.config.ProductConfig;
import com.privaza.OffPaySdk2.util.PayUtils;
import com.unity3d.player.UnityPlayer;

/**
 *
 * Payment processor center
 */
public class PayProvider {
  private static PayProvider instance = null;
  private BasePayChannel channel = null;
  private BasePayChannel fallbackChannel = null;
  /**
   * For result 0 and describe {"5","x"} the message is "0,5,x". It is sent to "handleResult" on
   * both unityGameObject and "JavaInterface", but only when unityGameObject is set.
   */
  public static PaymentCallback unityCallback = new PaymentCallback() {
    @Override
    public void onPayResult(int result, String[] describe) {
      Log.e("PaymentGpPay", " unity payresult");
      String message = "" + result;
      if (describe != null && describe.length > 0) {
        for (int i = 0; i < describe.length; i++) {
          message += "," + describe[i];
        }
      }
      Log.i("PaymentGpPay", "result is " + message);
      if (unityGameObject != null && !unityGameObject.equals("")) {
        UnityPlayer.UnitySendMessage(unityGameObject, "handleResult", message);
        UnityPlayer.UnitySendMessage("JavaInterface", "handleResult", message);
      }
    }
  };
  /**
   * Builds and logs the same message as unityCallback but sends it nowhere.
   */
  public static PaymentCallback noopCallback = new PaymentCallback() {
    @Override
    public void onPayResult(int result, String[] describe) {
      Log.e("PaymentGpPay", " unity payresult");
      String message = "" + result;
      if (describe != null && describe.length > 0) {
        for (int i = 0; i < describe.length; i++) {
          message += "," + describe[i];
        }
      }
      Log.i("PaymentGpPay", "result is " + message);
      if (unityGameObject != null && !unityGameObject.equals("")) {
      }
    }
  };
  /**
   * Must be set before results arrive, or unityCallback sends nothing.
   */
  public static String unityGameObject;

  private PayProvider() {
  }

  public static PayProvider getInstance() {
    if (instance == null) {
      instance = new PayProvider();
    }
    return instance;
  }


  private static PayProvider backupInstance = null;


  /**
   * Call this method during CP initialization
   *
   * @param activity the Activity object interact with user
   */
  public void init(Activity activity) {
    Log.d("PaymentGpPay", "游戏界面初始化计费");
    try {
      // This may be the first ProductConfig access, in which case the activity becomes that
      // config's lasting context.
      String channelName = ProductConfig.getInstance(activity).getChannel();
      if (channelName == null || "".equals(channelName)) {
        PayUtils.getInstance().showAlert(activity,"请确认配置文件Channel值");
        return;
      }
      // Any other name leaves channel unchanged, so a first init with another name leaves it null
      // and pay always reports failure.
      if (channelName.equals("GP")) {
        channel = new GooglePayChannel();
      }

      // The boolean from channel.init is ignored, so a failed init still leaves the channel in use
      // for pay.
      if (channel != null) {
        channel.init(activity);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Call this method when the user is going to pay for a charge point.
   *
   * @param activity  the activity object interact with user
   * @param callback  payment callback
   * @param chargePoint charge point
   * @param subscription  true for a subscription (offerCharge)
   */
  public void pay(Activity activity, PaymentCallback callback, int chargePoint,boolean subscription) {
    try {
      if (channel != null) {
        // The callback is not passed to the channel; here it only serves the failure path below.
        channel.pay(activity, chargePoint, OffPayApi.PayStr, subscription);
        return;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Reached when init set no channel or channel.pay threw. For chargePoint 3 the callback gets 2
    // with {"3", PayStr}.
    callback.onPayResult(2, new String[] {String.valueOf(chargePoint),OffPayApi.PayStr});
  }

}
