package com.privaza.gp.june.all.log;

import android.content.Context;

import com.common.UrlConfig;
import com.privaza.gp.june.DebugLog;
import com.privaza.gp.june.all.AdSdk;
import com.privaza.gp.june.all.util.DeviceParams;
import com.privaza.OffPaySdk2.log.PayRecordStore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
* 负责log日志上传到后台
* 
*/

public class LogSender {
	private boolean logEnabled = false;
	private Context context = null;
	public static LogSender instance = null;
	private JSONArray pendingLogs;
	private LogSender(Context context) {
		this.context = context;
	}

	/**
	 * The context from the first call is kept; contexts passed later are ignored.
	 */
	public static LogSender getInstance(Context context) {
		if(instance == null) {
			instance = new LogSender(context);
		}

		return instance;
	}
	/**
	 * Each call starts its own thread and posts once, with no retry and no queue.
	 */
	public synchronized void sendTimeLog(final AdLogInfo adLogInfo) {
		try {
			final String params = DeviceParams.buildInfoJson(adLogInfo.toJson(), AdSdk.getActivity());
			DebugLog.logMessage("sendLogToSer "+ params);
			new Thread() {

				public void run() {
					String res = PayRecordStore.postData(UrlConfig.getURL_SEND_TIME_LOG(), params);
					// Success only when the body is exactly {"status":1}. Any other text, extra
					// whitespace included, counts as failure.
					if ("{\"status\":1}".equals(res)) {
						DebugLog.logMessage("上传发送类型成功"+ res);
					} else {
						DebugLog.logMessage("上传发送类型失败"+ res);
					}


				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


		/**
		 * 统计showads的情况
		 * @param adLogInfo
		 */
		public synchronized void sendShowAdLog(final JSONObject adLogInfo) {
			try {
				String data = DeviceParams.buildInfoJson(adLogInfo, AdSdk.getActivity());
				final JSONObject dataObj = new JSONObject(data);
				// Each event is appended to pendingLogs and the whole array is posted, so entries
				// from failed posts go out again with the next event. After two failures, the
				// third post carries 3 entries.
				if(pendingLogs == null) {
					pendingLogs = new JSONArray();
				}
				pendingLogs.put(dataObj);
				// The array is turned into text before the thread starts, so later appends are not
				// in this request.
				final String params = pendingLogs.toString();
				DebugLog.logMessage("sendLogToSer " + data);
				new Thread() {
					public void run() {
						String res = PayRecordStore.postData(UrlConfig.getURL_SHOW_AD_LOG(), params);
						if ("{\"status\":1}".equals(res)) {
							DebugLog.logMessage("上传播放错误类型成功" + params);
							// Replaces the whole array, including entries appended after this
							// request's text was taken.
							pendingLogs = new JSONArray();
						} else {
							DebugLog.logMessage("上传播放错误发送类型失败"+ params);
						}
					}
				}.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

}
