package com.privaza.gp.june.all.log;

import android.content.Context;

import com.privaza.gp.june.DebugLog;

public class LogReporter {
	private static Context appContext = null;

	/**
	 * Keeps the context and sends one timing log at once through the LogSender singleton.
	 */
	public static void init(Context appContext, final AdLogInfo adLogInfo) {
		DebugLog.logMessage("initLog");
		LogReporter.appContext = appContext;
		LogSender.getInstance(appContext).sendTimeLog(adLogInfo);
	}

}
