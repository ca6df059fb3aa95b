/*
 * Adapts the house-ad source in AdManager to the AdChannel lifecycle for banners and full-screen
 * ads, and declares video unsupported. Whichever of loadBanner or loadInterstitial runs first sets
 * the shared initialized flag and starts AdManager with a callback. That callback maps the layout
 * strings "banner" and "full" onto AdType.Banner and AdType.AD lifecycle events; later loads
 * report loaded at once. Showing an interstitial is handed to AdManager. Showing a banner asks
 * AdManager for an item, draws its cached bitmap in a reused ImageView and makes a click open the
 * item's store listing.
 */
package com.privaza.gp.june.all.channel.adsprinkle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.privaza.gp.june.DebugLog;
import com.privaza.gp.june.all.AdSdk;
import com.privaza.gp.june.all.adconfig.PopConfig.AdType;
import com.privaza.gp.june.all.channel.AdChannel;
import com.privaza.gp.june.all.channel.ChannelType;
import com.privaza.gp.june.all.channel.adsprinkle.callback.SprinkleCallback;
import com.privaza.gp.june.all.channel.adsprinkle.manager.AdManager;
import com.privaza.gp.june.all.channel.adsprinkle.manager.ImageCache;
import com.privaza.gp.june.all.channel.adsprinkle.model.SprinkleAdItem;
import com.privaza.gp.june.all.channel.adsprinkle.util.AssetUtils;
import com.privaza.gp.june.all.util.ConfigStore;

public class SprinkleChannel extends AdChannel {

	private static SprinkleChannel instance = null;

	/**
	 * Shared by loadBanner and loadInterstitial, so a single requestAds runs and the other load
	 * type reports loaded immediately instead of fetching again.
	 */
	private boolean initialized = false;

	private ImageView bannerView = null;
	/**
	 * Item chosen by the latest showBanner; the click listener reads this field when tapped, not
	 * when it was created.
	 */
	private SprinkleAdItem bannerAd = null;

	private SprinkleChannel() {
	}

	public static SprinkleChannel getInstance() {
		if (instance == null) {
			instance = new SprinkleChannel();
		}
		return instance;
	}

	@Override
	public void loadBanner() {
		super.loadBanner();
		if (this.initialized) {
			onAdLoaded(AdType.Banner, "sprinkle");
		} else {
			this.initialized = true;
			this.requestAds();
		}
	}

	/**
	 * AdManager.init runs the fetch on a new thread, so reportRequestFailed can arrive on that
	 * thread rather than the caller's.
	 */
	private void requestAds() {
		AdManager.getInstance().init(AdSdk.getActivity(),
				new SprinkleCallback() {
					@Override
					public void reportClick(String layout, String filename) {
						// Layouts other than "banner" and "full" fall through both checks and are
						// ignored.
						if ("banner".equals(layout)) {
							reportEvent(5, AdType.Banner, filename);
						}
						if ("full".equals(layout)) {
							reportEvent(5, AdType.AD, filename);
						}
					}

					@Override
					public void reportClose(String layout) {
						if ("banner".equals(layout)) {
							onAdClosed(AdType.Banner);
						}
						// A full-screen close raises both closed and dismissed for AdType.AD,
						// while a banner close raises only closed.
						if ("full".equals(layout)) {
							onAdClosed(AdType.AD);
							onAdDismissed(AdType.AD);
						}
					}

					@Override
					public void reportCached(String layout) {
						if ("banner".equals(layout)) {
							onAdLoaded(AdType.Banner, "sprinkle");
						}
						if ("full".equals(layout)) {
							onAdLoaded(AdType.AD, "sprinkle");
						}
					}

					@Override
					public void reportRequestFailed() {
						// One fetch serves both ad types, so a failed request fails both; the
						// error code is reported only under Banner.
						onAdFailed(AdType.Banner, "");
						onAdFailed(AdType.AD, "");
						reportError(AdType.Banner, "sprinkle", -1234);
					}

					@Override
					public void reportNoAd() {
						// reportNoAd carries no layout, so both types get a no-fill even when only
						// one of them ran out.
						onNoFill(AdType.AD);
						onNoFill(AdType.Banner);
					}

					@Override
					public void reportShow(String layout, String filename) {
						if ("banner".equals(layout)) {
							onAdShown(AdType.Banner);
							reportEvent(4, AdType.Banner, filename);
						}
						if ("full".equals(layout)) {
							onAdShown(AdType.AD);
							reportEvent(4, AdType.AD, filename);
						}
					}
				});
	}

	@Override
	public void loadInterstitial() {
		super.loadInterstitial();
		DebugLog.logMessage("Sprinkle init");
		if (this.initialized) {
			onAdLoaded(AdType.AD, "sprinkle");
		} else {
			this.initialized = true;
			this.requestAds();
		}
	}

	@Override
	public void loadVideo() {
		super.loadVideo();
	}

	@Override
	public ChannelType getChannel() {
		return ChannelType.sprinkle;
	}

	@Override
	public void showInterstitial(int slotId) {
		super.showInterstitial(slotId);
		try {
			// Event 1 is reported before the show is attempted; any exception from showFullScreen
			// is logged and not passed to the caller.
			reportEvent(1, AdType.AD, "sprinkle");
			AdManager.getInstance().showFullScreen(AdSdk.getActivity());
		} catch (Exception ex) {
			DebugLog.logException(ex);
		}
	}

	@Override
	public void showBanner(int slotId) {
		super.showBanner(slotId);

		reportEvent(1, AdType.Banner, "sprinkle");
		// By the time this returns an item, pickBannerAd has already flagged it shown today, set
		// its status to 1 and fired reportShow("banner").
		this.bannerAd = AdManager.getInstance().pickBannerAd(
				AdSdk.getActivity());
		if (this.bannerAd == null) {
			onNoFill(AdType.Banner);
		} else {
			// The banner is 320x50 dp converted to pixels: with density 2.0 the params are 640x100
			// px.
			final float density = AdSdk.getActivity().getResources()
					.getDisplayMetrics().density;
			FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(
					(int) (320 * density), (int) (50 * density));
			// The bannerPos config value, default "9", is parsed with Integer.parseInt, which
			// throws NumberFormatException on non-numeric text.
			bannerParams.gravity = getGravity(Integer.parseInt(ConfigStore.getConfig(
					"bannerPos", "9")));
			// The first show builds the view, attaches the click listener and adds the view to the
			// container; later shows reuse the view and only swap its bitmap.
			if (null == this.bannerView) {
				this.bannerView = new ImageView(AdSdk.getActivity());
				this.bannerView
						.setLayoutParams(new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.MATCH_PARENT));
				Bitmap bannerBitmap = ImageCache.getInstance().getBitmap(
						bannerAd.getImageUrl());
				if (null != bannerBitmap) {
					this.bannerView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(
										View view) {
									// Opens the Play Store app on the market details page for the
									// current bannerAd's package, then reports event 5 under the
									// image's file name.
									Uri uri = Uri.parse("market://details?id="
											+ bannerAd.getPackageName());
									Intent intent = new Intent(
											Intent.ACTION_VIEW, uri);
									intent.setPackage("com.android.vending");
									AdSdk.getActivity()
											.startActivity(intent);

									String fileName = AssetUtils
											.getFileName(bannerAd.getImageUrl());
									reportEvent(5, AdType.Banner, fileName);
								}
							});
					bannerAd.setStatus(1);
					this.bannerView.setImageBitmap(bannerBitmap);
					this.getContainer().addView(this.bannerView, bannerParams);
					// The cached bitmap is dropped once it has been set on the view, then
					// ImageCache.loadBanner is called with null arguments.
					ImageCache.getInstance().removeBitmap(
							this.bannerAd.getImageUrl());
				}

				ImageCache.getInstance().loadBanner(null, null);
			} else {
				Bitmap bannerBitmap = ImageCache.getInstance().getBitmap(
						bannerAd.getImageUrl());
				if (null != bannerBitmap) {
					bannerAd.setStatus(1);
					this.bannerView.setImageBitmap(bannerBitmap);
					ImageCache.getInstance().removeBitmap(
							this.bannerAd.getImageUrl());
				}

				ImageCache.getInstance().loadBanner(null, null);
			}
		}
	}

	@Override
	public void showVideo(int slotId) {
		super.showVideo(slotId);
	}

	@Override
	public boolean supports(AdType adType) {
		boolean supports;

		switch (adType) {
		case AD:
		case Banner:
			supports = true;
			break;
		case Video:
		default:
			supports = false;
		}

		return supports;
	}

	@Override
	public boolean canShow(AdType adType) {
		boolean ready;
		switch (adType) {
		case AD:
			// Full-screen readiness needs both the base busy check to be clear and AdManager to
			// find an uninstalled item with a cached bitmap.
			ready = !isBusy(adType)
					&& AdManager.getInstance().isFullScreenReady(AdSdk.getActivity());
			break;
		case Banner:
			ready = !isBusy(adType)
					&& AdManager.getInstance().isBannerReady(AdSdk.getActivity());
			break;
		case Video:
			ready = false;
			break;
		default:
			ready = false;
		}

		return ready;
	}
}
