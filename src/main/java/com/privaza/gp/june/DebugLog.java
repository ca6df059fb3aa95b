/*
 * Gates logcat output behind a static flag. initDebugMode turns the flag on when a marker file
 * exists on external storage or when the device's ANDROID_ID matches one of a fixed set. The log
 * methods print only while the flag is set, so initDebugMode must run before them for any output
 * to appear.
 */
package com.privaza.gp.june;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.File;

public class DebugLog {
	private static boolean debugEnabled = false;
	
	public static void initDebugMode(Context ctx)
	{
        try {
			String path = Environment.getExternalStorageDirectory().getPath() + "/.aa" + "/" + "aa" + "/" + "aa" + "/" + "aaa.txt";
			File f = new File(path);
			if (f.exists())
			{
				debugEnabled = true;
			}
		} catch (Exception e) {
			debugEnabled = false;
		} 
        
        // The marker file alone is enough; returning early means a failure in the ID check cannot
        // clear a flag already set.
        if (debugEnabled)
        {
        	return;
        }
        
        try {
			String deviceId = android.provider.Settings.Secure.getString(ctx.getContentResolver(),  
					android.provider.Settings.Secure.ANDROID_ID); 
			
			// A null ANDROID_ID throws here, and the catch leaves debugging off.
			if (deviceId.equals("1dbf13b118d6069c") ||
			    deviceId.equals("7ec0ca2583f5451b") ||
			    deviceId.equals("56ba96b1b278e6ad") ||
			    deviceId.equals("326c9e8d1503bf28") ||
			    deviceId.equals("1fb1e79b68212ba2") ||
				deviceId.equals("4d98a961e5b088cb")
					)
			{
				debugEnabled = true;
			}
		} catch (Exception e) {
			debugEnabled = false;
		}
	}
	
	public static void logMessage(String message) {
		if (debugEnabled) {
			Log.e("Logger", message);
		}
	}
	
	public static void logMessageAlt(String message) {
		if (debugEnabled) {
			Log.e("Logger", message);
		}
	}
	
	public static void logMessageExtra(String message) {
		if (debugEnabled) {
			Log.e("Logger", message);
		}
	}

	/**
	 * The stack trace is printed when debugging is off, or when it is on and the message is
	 * non-null; with debugging on and a null message, nothing is printed at all.
	 */
	public static void logException(Exception ex) {
		if(ex == null) {
			return;
		}
		
		if(ex.getStackTrace() == null) {
			return;
		}
		
		if (debugEnabled) {
			if(ex.getMessage() == null) {
				return;
			}
			Log.e("Logger", ex.getMessage());
			Log.e("Logger", Log.getStackTraceString(ex));
		}
		
		ex.printStackTrace();
	}
}
