/*
 * Sends named events to the Flurry agent through one lazily created instance, adding the device's
 * Android ID to parameterised events. It also keeps the installed version code in StorageUtil so
 * it can tell when a new version is installed. Exceptions from the agent and from storage are
 * printed, not thrown.
 */
package com.d.flurryanalytics.agent;

import android.content.Context;
import android.provider.Settings;

import com.d.flurryanalytics.storage.StorageUtil;
import com.flurry.android.FlurryAgent;

import java.util.Map;

/**
 * use flurry service.
 * log the events
 */

public class FlurryEventLogger {
	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	private static FlurryEventLogger instance = null;
	
	private FlurryEventLogger(){
		
	}
	
	public static FlurryEventLogger getInstance(){
		if(instance == null){
			instance = new FlurryEventLogger();
		}
		return instance;
		
	}
	
	/**
	 * Returns true when no version is stored, or when the stored one differs, and saves the
	 * current code in both cases; e.g. stored "5" with installed 6 saves "6" and returns true, and
	 * the next call returns false. Any exception gives false.
	 */
	public boolean checkVersionChanged(Context context){
		boolean res = false;
		try {
			String storageVersionCode = StorageUtil.getValue(context, "game_version_file", "game_version_key");
			if(storageVersionCode == null || "".equals(storageVersionCode)){
				StorageUtil.saveValue(context, "game_version_file", "game_version_key", String.valueOf(StorageUtil.getVersionCode(context)));
				res = true;
			}else{
				String versionCode = String.valueOf(StorageUtil.getVersionCode(context));
				if(!versionCode.equals(storageVersionCode))
		        {
		        	 StorageUtil.saveValue(context, "game_version_file", "game_version_key", versionCode);
		        	 res = true;
		        }
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return res;
	}
	
	public void logEventWithParams(Context context, String event, Map<String, String> params){
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Writes into the caller's map, so any android_id already there is replaced.
		params.put("android_id", androidId);
		try {
			// The false argument marks the event as not timed.
			FlurryAgent.logEvent(event, params, false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void logEvent(String event){
		try {
			FlurryAgent.logEvent(event);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
