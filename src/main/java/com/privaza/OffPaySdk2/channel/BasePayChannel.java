package com.privaza.OffPaySdk2.channel;

import android.app.Activity;

/**
 * each payment channel must extend to implement
 *
 */
public abstract class BasePayChannel {
  public abstract boolean init(Activity activity);

  /**
   * Arguments are untyped and positional; PayProvider passes chargePoint, PayStr and subscription
   * in that order.
   */
  public abstract void pay(Activity activity, Object... obj);
}
