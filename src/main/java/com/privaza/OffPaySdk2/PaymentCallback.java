package com.privaza.OffPaySdk2;

/**
 * 支付结果监听对象
 */
public interface PaymentCallback {
	/**
	 * 支付结果监听对象,由支付sdk在支付完成后回调
	 * @param result 计费结果:1表示成功, 2表示失败
	 * @param  payInfo  透传回的参数  [0] 表示计费点  [1] 表示透传参数
	 */
	public void onPayResult(int result, String[] payInfo);
}
