/*
 * Holds the fetched house-ad inventory for full-screen and banner slots and chooses what to show.
 * init stores the context and callback and starts a thread running fetchAds. fetchAds parses the
 * server JSON into two lists, moves items whose package is already installed into a
 * comma-separated package list sent on later fetches, and hands each list to ImageCache. Selection
 * takes the first item that is not installed, has status 0, has a cached bitmap and has no "shown
 * today" flag. Those flags live in SharedPreferences, keyed by date and image file name. The
 * refresh methods reset status and clear today's flags for uninstalled items so they become
 * eligible again; init must run first because the flag methods use the stored context.
 */
package com.privaza.gp.june.all.channel.adsprinkle.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.privaza.gp.june.DebugLog;
import com.privaza.gp.june.all.channel.adsprinkle.callback.SprinkleCallback;
import com.privaza.gp.june.all.channel.adsprinkle.data.SprinkleDataManager;
import com.privaza.gp.june.all.channel.adsprinkle.model.SprinkleAdItem;
import com.privaza.gp.june.all.channel.adsprinkle.ui.OffSprinkleAdActivity;
import com.privaza.gp.june.all.channel.adsprinkle.util.AssetUtils;
import com.privaza.gp.june.all.util.PackageChecker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager {

	public static AdManager instance = null;

	/**
	 * Set by init; every use below checks it for null first.
	 */
	private SprinkleCallback callback = null;

	/**
	 * Stays null until a fetch returns a non-empty array for that slot, and is then replaced by a
	 * new list built on the fetch thread.
	 */
	private ArrayList<SprinkleAdItem> fullScreenAds = null;
	private ArrayList<SprinkleAdItem> bannerAds = null;

	/**
	 * Context stored by init; the today-flag methods and launchFullScreen's startActivity use this
	 * field, not their own parameter.
	 */
	private Context context = null;

	private AdManager() {
	}

	public static AdManager getInstance() {
		if (null == instance)
			instance = new AdManager();
		return instance;
	}

	/**
	 * For file "a.png" the key is "is_today_show_", then today's yyyy-MM-dd in the device's
	 * default time zone, then "_a.png", so a flag stops matching once the day changes.
	 */
	public boolean isShownToday(String filename) {
		SharedPreferences preferences = context.getSharedPreferences(
				"is_today_show_file", Context.MODE_PRIVATE);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String today = df.format(new Date());
		return preferences.getBoolean("is_today_show_" + today + "_"
				+ filename, false);
	}

	public void markShownToday(String filename) {
		SharedPreferences preferences = context.getSharedPreferences(
				"is_today_show_file", Context.MODE_PRIVATE);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String today = df.format(new Date());
		Editor edit = preferences.edit();
		edit.putBoolean("is_today_show_" + today + "_" + filename, true);
		edit.commit();
	}

	/**
	 * Removes only today's key; keys from earlier days stay in the file.
	 */
	public void clearShownToday(String filename) {
		SharedPreferences preferences = context.getSharedPreferences(
				"is_today_show_file", Context.MODE_PRIVATE);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String today = df.format(new Date());
		Editor edit = preferences.edit();
		edit.remove("is_today_show_" + today + "_" + filename);
		edit.commit();
	}

	/**
	 * Sets installed items to status 1 and uninstalled ones to status 0 with today's flag cleared.
	 * It returns true if at least one item is uninstalled, which tells showFullScreen a second
	 * attempt can succeed.
	 */
	public boolean refreshFullAds(Context context) {
		boolean anyNotInstalled = false;
		if (fullScreenAds == null || fullScreenAds.size() < 0) {
			return anyNotInstalled;
		}

		for (SprinkleAdItem sprinkleAdItem : fullScreenAds) {
			if (PackageChecker.isPackageInstalled(context, sprinkleAdItem.getPackageName())) {// 已安装
				sprinkleAdItem.setStatus(1);
			} else {// 未安装
				// 清除当天展示记录
				String filename = AssetUtils.getFileName(sprinkleAdItem
						.getImageUrl());
				clearShownToday(filename);
				// 标示为待下载
				sprinkleAdItem.setStatus(0);
				anyNotInstalled = true;
			}
		}
		return anyNotInstalled;
	}

	public boolean refreshBannerAds(Context context) {
		boolean anyNotInstalled = false;
		if (bannerAds == null || bannerAds.size() < 0) {
			return anyNotInstalled;
		}

		for (SprinkleAdItem sprinkleAdItem : bannerAds) {
			if (PackageChecker.isPackageInstalled(context, sprinkleAdItem.getPackageName())) {// 已安装
				sprinkleAdItem.setStatus(1);
			} else {// 未安装
				// 清除当天展示记录
				String filename = AssetUtils.getFileName(sprinkleAdItem
						.getImageUrl());
				clearShownToday(filename);
				// 标示为待下载
				sprinkleAdItem.setStatus(0);
				anyNotInstalled = true;
			}
		}
		return anyNotInstalled;
	}

	/**
	 * Returns true after starting OffSprinkleAdActivity for the first eligible item. The item and
	 * callback are passed through the activity's static fields, which must be set before
	 * startActivity.
	 */
	private boolean launchFullScreen(Context context,
			ArrayList<SprinkleAdItem> ads) {
		if (ads == null || ads.size() < 0) {
			return false;
		}

		for (SprinkleAdItem sprinkleAdItem : ads) {
			if (PackageChecker.isPackageInstalled(context, sprinkleAdItem.getPackageName())) {
				continue;
			}
			if (sprinkleAdItem.getStatus() != 0) {
				continue;
			}
			if (ImageCache.getInstance().getBitmap(
					sprinkleAdItem.getImageUrl()) == null) {// 无图片缓存
				continue;
			}
			String filename = AssetUtils.getFileName(sprinkleAdItem
					.getImageUrl());
			if (isShownToday(filename)) {
				continue;
			}

			// The today flag and reportShow come before the activity is started.
			markShownToday(filename);

			if (callback != null) {
				callback.reportShow("full", filename);
			}

			OffSprinkleAdActivity.adItem = sprinkleAdItem;
			OffSprinkleAdActivity.sprinkleCallback = callback;

			Intent intent = new Intent(AdManager.this.context,
					OffSprinkleAdActivity.class);
			AdManager.this.context.startActivity(intent);
			return true;
		}
		return false;
	}

	/**
	 * Example: two uninstalled items both flagged today make the first pass fail. The refresh
	 * clears both flags and returns true, so the second pass launches the first item with a cached
	 * bitmap. If no item is uninstalled, reportNoAd fires without a retry.
	 */
	public void showFullScreen(Context context) {
		if (!launchFullScreen(context, fullScreenAds)) {
			// 清除当天展示记录后再试一次
			if (!refreshFullAds(context) || !launchFullScreen(context, fullScreenAds)) {
				if (callback != null) {
					callback.reportNoAd();
				}
			}
		}
	}

	/**
	 * Uses the same filter as launchFullScreen, but also sets status 1 on the pick so the next
	 * call skips it until a reset. When nothing qualifies, it resets every item as
	 * refreshBannerAds does and returns null without retrying, so a later call can pick again.
	 */
	public SprinkleAdItem pickBannerAd(Context context) {
		if (bannerAds == null || bannerAds.size() < 0) {
			return null;
		}

		for (SprinkleAdItem sprinkleAdItem : bannerAds) {
			if (PackageChecker.isPackageInstalled(context, sprinkleAdItem.getPackageName())) {
				continue;
			}
			if (sprinkleAdItem.getStatus() != 0) {
				continue;
			}
			if (ImageCache.getInstance().getBitmap(
					sprinkleAdItem.getImageUrl()) == null) {// 无图片缓存
				continue;
			}
			String filename = AssetUtils.getFileName(sprinkleAdItem
					.getImageUrl());
			if (isShownToday(filename)) {
				continue;
			}

			markShownToday(filename);
			sprinkleAdItem.setStatus(1);

			if (callback != null) {
				callback.reportShow("banner", filename);
			}

			return sprinkleAdItem;
		}

		for (SprinkleAdItem sprinkleAdItem : bannerAds) {
			if (PackageChecker.isPackageInstalled(context, sprinkleAdItem.getPackageName())) {// 已安装
				sprinkleAdItem.setStatus(1);
			} else {// 未安装
				// 清除当天展示记录
				String filename = AssetUtils.getFileName(sprinkleAdItem
						.getImageUrl());
				clearShownToday(filename);
				// 标示为待下载
				sprinkleAdItem.setStatus(0);
			}
		}

		if (callback != null) {
			callback.reportNoAd();
		}
		return null;
	}

	/**
	 * Comma-separated package names, or "" when none have been recorded.
	 */
	public String getPackageList(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"package_list_file", Context.MODE_PRIVATE);
		return preferences.getString("package_list_key", "");
	}

	public void addPackageToList(Context context, String packageName) {
		SharedPreferences preferences = context.getSharedPreferences(
				"package_list_file", Context.MODE_PRIVATE);
		String packages = preferences.getString(
				"package_list_key", "");
		if (!"".equals(packages)) {
			// Wrapping both sides in commas matches whole entries: with "x,a.bc" stored,
			// ",x,a.bc," does not contain ",a.b,", so "a.b" is appended.
			if (!("," + packages + ",").contains("," + packageName + ",")) {
				packages += "," + packageName;
			}
		} else {
			packages = packageName;
		}

		Editor edit = preferences.edit();
		edit.putString("package_list_key", packages);
		edit.commit();
	}

	public void init(Context context, SprinkleCallback callback) {
		this.context = context;
		this.callback = callback;
		new Thread() {
			@Override
			public void run() {
				// Orientation and the stored package list are read on the fetch thread just before
				// the request and are sent with it.
				boolean isLandscape = isLandscape(AdManager.this.context);
				String packages = getPackageList(AdManager.this.context);
				fetchAds(AdManager.this.context, isLandscape, packages);
			}
		}.start();
	}

	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * getPackageInfo throws when the package is absent; the exception is printed and the method
	 * returns false. fetchAds uses this check, while selection uses PackageChecker.
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					packageName, PackageManager.GET_ACTIVITIES);
			if (null != info) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Lists are filled only when status is 1 and "data" exists; a missing or different status
	 * reports reportRequestFailed. Any exception thrown here is printed and no callback fires.
	 */
	public void fetchAds(Context context, boolean isLandscape,
			String packages) {
		try {
			SprinkleDataManager dataManager = SprinkleDataManager
					.getInstance(context);
			JSONObject jsonObject = dataManager.fetchSprinkleData(isLandscape,
					packages);
			DebugLog.logMessage(jsonObject.toString());
			if (jsonObject.has("status")) {
				if (jsonObject.getInt("status") == 1
						&& jsonObject.has("data")
				) {
					jsonObject = jsonObject.getJSONObject("data");
					if (jsonObject.has("full_screen")
					) {
						JSONArray jsonFullScreens = jsonObject
								.getJSONArray("full_screen");
						if (jsonFullScreens != null && jsonFullScreens.length() > 0) {
							// Items whose JSON fails to parse are skipped one by one; installed
							// packages go to the package list instead of the ad list.
							fullScreenAds = new ArrayList<SprinkleAdItem>();
							for (int j = 0; j < jsonFullScreens.length(); j++) {
								try {
									SprinkleAdItem adItem = new SprinkleAdItem(
											jsonFullScreens.getJSONObject(j));
									if (isPackageInstalled(
											this.context,
											adItem.getPackageName())) {
										addPackageToList(this.context,
												adItem.getPackageName());
									} else {
										fullScreenAds.add(adItem);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							// ImageCache receives the list and callback; "full" events reported
							// through the callback come from there or from launchFullScreen.
							ImageCache.getInstance().loadFullScreen(fullScreenAds, callback);
						}
					}

					if (jsonObject.has("banner_image")
					) {
						JSONArray jsonBannerAds = jsonObject
								.getJSONArray("banner_image");
						if (jsonBannerAds != null && jsonBannerAds.length() > 0) {
							this.bannerAds = new ArrayList<SprinkleAdItem>();
							for (int j = 0; j < jsonBannerAds.length(); j++) {
								try {
									SprinkleAdItem adItem = new SprinkleAdItem(
											jsonBannerAds.getJSONObject(j));
									if (isPackageInstalled(
											this.context,
											adItem.getPackageName())) {
										addPackageToList(this.context,
												adItem.getPackageName());
									} else {
										bannerAds.add(adItem);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							ImageCache.getInstance().loadBanner(bannerAds, this.callback);
						}
					}
				} else {
					if (null != this.callback) {
						this.callback.reportRequestFailed();
					}
				}
			} else if (null != this.callback) { // 请求失败或数据无法解析
				this.callback.reportRequestFailed();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Readiness checks only install state and bitmap presence; the today flag and status are
	 * applied later by launchFullScreen. When no item has status 0, a refresh runs first so
	 * uninstalled items count as pending again.
	 */
	public boolean isFullScreenReady(Context context) {
		if (this.fullScreenAds == null || this.fullScreenAds.size() == 0) {
			return false;
		}
		boolean allInstalled = true;
		for (SprinkleAdItem sprinkleAdItem : this.fullScreenAds) {
			if (sprinkleAdItem.getStatus() == 0) {
				allInstalled = false;
				break;
			}
		}

		if (allInstalled) {
			refreshFullAds(context);
		}

		boolean ready = false;
		for (SprinkleAdItem sprinkleAdItem : fullScreenAds) {
			if (PackageChecker.isPackageInstalled(context,
					sprinkleAdItem.getPackageName())) {
				continue;
			} else {
				if (ImageCache.getInstance().getBitmap(
						sprinkleAdItem.getImageUrl()) != null) {
					ready = true;
					break;
				}
			}
		}

		if (!ready) {
			// Nothing is ready, so ImageCache.loadFullScreen is called with null arguments before
			// false is returned.
			ImageCache.getInstance().loadFullScreen(null, null);
		}

		return ready;
	}

	/**
	 * Same steps as isFullScreenReady, applied to the banner list with refreshBannerAds and
	 * ImageCache.loadBanner.
	 */
	public boolean isBannerReady(Context context) {
		if (this.bannerAds == null || this.bannerAds.size() == 0) {
			return false;
		}
		boolean allInstalled = true;
		for (SprinkleAdItem sprinkleAdItem : this.bannerAds) {
			if (sprinkleAdItem.getStatus() == 0) {
				allInstalled = false;
				break;
			}
		}

		if (allInstalled) {
			refreshBannerAds(context);
		}

		boolean ready = false;
		for (SprinkleAdItem sprinkleAdItem : this.bannerAds) {
			if (PackageChecker.isPackageInstalled(context,
					sprinkleAdItem.getPackageName())) {
				continue;
			} else {
				if (ImageCache.getInstance().getBitmap(
						sprinkleAdItem.getImageUrl()) != null) {
					ready = true;
					break;
				}
			}
		}
		if (!ready) {
			ImageCache.getInstance().loadBanner(null, null);
		}

		return ready;
	}
}
