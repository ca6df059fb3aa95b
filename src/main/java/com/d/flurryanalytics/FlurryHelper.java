/*
 * Turns game, payment, shop and ad actions into named Flurry analytics events through static
 * methods. flurryInit stores the context and starts the agent with the API key read from the app's
 * manifest meta-data. flurrySwitch sets a shared flag that every event method checks first, so no
 * event is sent until it is switched on. Each event method builds a string map from its arguments
 * and hands it, with the stored context, to FlurryEventLogger, which adds the device's Android ID.
 * gameStart and homePage send bare events, and gameFirstStart sends only when the stored app
 * version differs from the installed one. flurryInit should run before the event methods, because
 * they pass on the context it saves.
 */
package com.d.flurryanalytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.d.flurryanalytics.agent.FlurryEventLogger;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Map;

public class FlurryHelper{
	/**
	 * Context saved by flurryInit and passed to every parameterised event; it stays null if
	 * flurryInit is never called.
	 */
	private static Context mContext = null;
	/**
	 * Gate checked by every event method; it starts false, so events are dropped until
	 * flurrySwitch(true) is called.
	 */
	private static Boolean isSendFlurry = false;
	public static void flurrySwitch(boolean isSwitch){
		isSendFlurry = isSwitch;
	}
	
	public static void flurryInit(Context context) {
		try {
			// Saved before the manifest lookup, so the context is kept even when the lookup below
			// throws.
			mContext = context;
			// GET_META_DATA is needed for metaData to be filled in; an unknown package name throws
			// and lands in the catch below.
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// getString returns null when the manifest has no "flurryApiKey" entry.
			String apiKey = appInfo.metaData.getString("flurryApiKey");
			Log.i("FlurryHelper", "flurryApiKey:" + apiKey);
			// Builds and starts the agent with logging on; the listener only writes a log line
			// when a session starts.
			new FlurryAgent.Builder().withLogEnabled(true).withListener(new FlurryAgentListener()
		    {
		      @Override
		      public void onSessionStarted()
		      {
		        Log.i("FlurryHelper", "onSessionStarted");
		      }
		    }).build(context, apiKey);
			
		} catch (Exception e) { // 没有该应用或 manifest 没有 meta-data
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends "do_charge" with the charge point as a decimal string (3 becomes "3"), plus the price
	 * and position exactly as given.
	 */
	public static void doCharge(int charge_point,String charge_price,String position) {
		if(isSendFlurry){
			Map<String,String> map = new HashMap<String,String>();
			String charge_point_str = String.valueOf(charge_point);
			map.put("charge_point", charge_point_str);
			map.put("charge_price", charge_price);
			map.put("position", position);
			FlurryEventLogger.getInstance().logEventWithParams(mContext, "do_charge", map);
		}
	}
	
	/**
	 * Same keys as doCharge, but under "charge_success".
	 */
	public static void chargeSuccess(int charge_point,String charge_price,String position){
		if(isSendFlurry){
			Map<String,String> map = new HashMap<String,String>();
			String charge_point_str = String.valueOf(charge_point);
			map.put("charge_point", charge_point_str);
			map.put("charge_price", charge_price);
			map.put("position", position);
			FlurryEventLogger.getInstance().logEventWithParams(mContext, "charge_success", map);
		}
	}
	
	/**
	 * The start, quit and end level events all carry game_type and game_level as decimal strings;
	 * only the event name differs, e.g. (1, 12) gives {"game_type":"1","game_level":"12"}.
	 */
	public static void startGameLevels(int game_type,int game_level){
		if(isSendFlurry){
			Map<String,String> map = new HashMap<String,String>();
			String game_type_str = String.valueOf(game_type);
			String game_level_str = String.valueOf(game_level);
			map.put("game_type", game_type_str);
			map.put("game_level", game_level_str);
			FlurryEventLogger.getInstance().logEventWithParams(mContext, "start_game_levels", map);
		}
	}
	
	public static void quitGameLevels(int game_type,int game_level){
		
		if(isSendFlurry){
			Map<String,String> map = new HashMap<String,String>();
			String game_type_str = String.valueOf(game_type);
			String game_level_str = String.valueOf(game_level);
			map.put("game_type", game_type_str);
			map.put("game_level", game_level_str);
			FlurryEventLogger.getInstance().logEventWithParams(mContext, "quit_game_levels", map);
		}
	}

	public static void endGameLevels(int game_type,int game_level){
		if(isSendFlurry){
			Map<String,String> map = new HashMap<String,String>();
			String game_type_str = String.valueOf(game_type);
			String game_level_str = String.valueOf(game_level);
			map.put("game_type", game_type_str);
			map.put("game_level", game_level_str);
			FlurryEventLogger.getInstance().logEventWithParams(mContext, "end_game_levels", map);
		}
	}

	/**
	 * consume_goods and buy_goods share the keys goods_name, amount and position, and differ only
	 * in event name.
	 */
	public static void consumeGoods(String goods_name, int amount, String position)
	{
		if(isSendFlurry){
			Map<String, String> map=new HashMap<String, String>();
			map.put("goods_name", goods_name);
			map.put("amount", String.valueOf(amount));
			map.put("position", position);
			FlurryEventLogger.getInstance().logEventWithParams(mContext, "consume_goods", map);
		}
	}

	public static void buyGoods(String goods_name, int amount, String position)
	{
		if(isSendFlurry){
			Map<String, String> map=new HashMap<String, String>();
			map.put("goods_name", goods_name);
			map.put("amount", String.valueOf(amount));
			map.put("position", position);
			FlurryEventLogger.getInstance().logEventWithParams(mContext, "buy_goods", map);
		}
	}

	/**
	 * show_ad and click_ad carry the same three keys: position, ad_type and ad_name.
	 */
	public static void showAd(String position, String ad_type, String ad_name)
	{
		if(isSendFlurry){
			Map<String, String> map=new HashMap<String, String>();
			map.put("position", position);
			map.put("ad_type", ad_type);
			map.put("ad_name", ad_name);
			FlurryEventLogger.getInstance().logEventWithParams(mContext, "show_ad", map);
		}
	}

	public static void clickAd(String position, String ad_type, String ad_name)
	{
		if(isSendFlurry){
			Map<String, String> map=new HashMap<String, String>();
			map.put("position", position);
			map.put("ad_type", ad_type);
			map.put("ad_name", ad_name);
			FlurryEventLogger.getInstance().logEventWithParams(mContext, "click_ad", map);
		}
	}

	/**
	 * Unlike show_ad and click_ad, this event has no position key.
	 */
	public static void errorAd(String ad_type, String ad_name)
	{
		if(isSendFlurry){
			Map<String, String> map=new HashMap<String, String>();
			map.put("ad_type", ad_type);
			map.put("ad_name", ad_name);
			FlurryEventLogger.getInstance().logEventWithParams(mContext, "error_ad", map);
		}
	}
	
	/**
	 * Goes through logEvent without parameters, so no Android ID is attached.
	 */
	public static void gameStart()
	{
		if(isSendFlurry){
			FlurryEventLogger.getInstance().logEvent("game_start");
		}
	}
	
	public static void homePage()
	{
		if(isSendFlurry){
			FlurryEventLogger.getInstance().logEvent("home_page");
		}
	}
	
	/**
	 * Status and duration are sent as decimal strings in whatever unit the caller measured, e.g.
	 * 1500 becomes "1500".
	 */
	public static void adLoadingTime(String ad_type, String ad_name, int ad_status, long timelength)
	{
		if(isSendFlurry){
			Map<String, String> map=new HashMap<String, String>();
			map.put("ad_type", ad_type);
			map.put("ad_name", ad_name);
			map.put("ad_status", String.valueOf(ad_status));
			map.put("ad_loading_time", String.valueOf(timelength));
			FlurryEventLogger.getInstance().logEventWithParams(mContext, "ad_loading_time", map);
		}
	}
	
	/**
	 * checkVersionChanged is true when no version is stored or the installed version differs, e.g.
	 * an update from 5 to 6; it also saves the new version, so a second call on the same version
	 * sends nothing.
	 */
	public static void gameFirstStart()
	{
		if(isSendFlurry){
			if(FlurryEventLogger.getInstance().checkVersionChanged(mContext)){
				FlurryEventLogger.getInstance().logEvent("game_first_start");
			}
		}
	}
	
	/**
	 * Carries only the position key.
	 */
	public static void clickVideoButton(String position){
		if(isSendFlurry){
			Map<String, String> map=new HashMap<String, String>();
			map.put("position", position);
			FlurryEventLogger.getInstance().logEventWithParams(mContext, "click_video_button", map);
		}
	}

	/**
	 * Same three keys as show_ad, under "video_success".
	 */
	public static void videoSuccess(String position,String ad_type,String ad_name){
		if(isSendFlurry){
			Map<String, String> map=new HashMap<String, String>();
			map.put("position", position);
			map.put("ad_type", ad_type);
			map.put("ad_name", ad_name);
			FlurryEventLogger.getInstance().logEventWithParams(mContext, "video_success", map);
		}
	}
}
