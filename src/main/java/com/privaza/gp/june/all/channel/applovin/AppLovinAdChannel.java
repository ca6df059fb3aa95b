/*
 * Adapts the AppLovin SDK to the AdChannel contract for interstitial, rewarded video and banner
 * ads, forwarding SDK callbacks to the base-class hooks (onAdLoaded, onAdShown, onAdClosed,
 * onAdFailed and so on). One instance is built eagerly at class load, and its constructor
 * initializes the SDK, so AdSdk.getActivity() must already return an activity by then. Load
 * methods create each SDK object once. Banner creation, banner refresh and video preload are
 * posted to a lazily built main-looper Handler. Show methods report an event, then show if ready,
 * or report failure and queue a reload.
 */
package com.privaza.gp.june.all.channel.applovin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.FrameLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.privaza.gp.june.DebugLog;
import com.privaza.gp.june.all.AdSdk;
import com.privaza.gp.june.all.adconfig.PopConfig;
import com.privaza.gp.june.all.adconfig.PopConfig.AdType;
import com.privaza.gp.june.all.channel.AdChannel;
import com.privaza.gp.june.all.channel.ChannelType;
import com.privaza.gp.june.all.util.ConfigStore;

import java.util.Map;

public class AppLovinAdChannel extends AdChannel {
	/**
	 * Sole instance, created by the static block below; getInstance returns it.
	 */
	static private AppLovinAdChannel instance;

	/**
	 * These three SDK objects stay null until the matching load method runs; destroyBanner sets
	 * bannerView back to null.
	 */
	AppLovinInterstitialAdDialog interstitialDialog;
	AppLovinAdView bannerView;
	AppLovinIncentivizedInterstitial videoAd;

	/**
	 * Handler message codes: 3 refreshes an existing banner, while 4 builds it.
	 */
	private final static int TypeInterstitial = 1;
	private final static int TypeVideo = 2;
	private final static int TypeCreateBanner = 4;
	private final static int TypeBanner = 3;


	static {
		instance = new AppLovinAdChannel();
	}

	private AppLovinAdChannel() {
		AppLovinSdk.initializeSdk(AdSdk.getActivity());
	}

	private Handler handler = null;

	/**
	 * Built once on first use. dispatchMessage runs the mapped action and then falls through to
	 * the default dispatch.
	 */
	private Handler getHandler() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper()) {
				public void dispatchMessage(Message m) {
					switch (m.what) {
					case TypeInterstitial:
						reloadInterstitial();
						break;
					case TypeVideo:
						preloadVideo();
						break;
					case TypeBanner:
						reloadBanner();
						break;
					case TypeCreateBanner:
						createBanner();
						break;
					}
					super.dispatchMessage(m);
				}
			};
		}
		return handler;
	}

	@Override
	public ChannelType getChannel() {
		return ChannelType.applovin;
	}

	@Override
	public boolean supports(PopConfig.AdType adtype) {
		switch (adtype) {
		case AD:
		case Video:
		case Banner:
			return true;
		}
		return false;
	}

	static public AppLovinAdChannel getInstance() {
		return instance;
	}

	/**
	 * Type reported by the interstitial listeners; the shown code only ever assigns AD.
	 */
	private PopConfig.AdType adType = PopConfig.AdType.AD;

	@Override
	public boolean canShow(PopConfig.AdType adtype) {
		switch (adtype) {
		case AD:
			if (isBusy(adtype)) {
				return false;
			}
			return interstitialDialog != null && interstitialDialog.isAdReadyToDisplay();
		case Video:
			if (isBusy(adtype)) {
				return false;
			}
			return videoAd != null && videoAd.isAdReadyToDisplay();
		// Banner needs no readiness check because showBanner creates and loads it on demand.
		case Banner:
			if (isBusy(adtype)) {
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public void loadInterstitial() {
		super.loadInterstitial();
		// The dialog and its listeners are created only on the first call, so later calls only
		// reach the base class.
		if (interstitialDialog == null) {
			interstitialDialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(AdSdk.getActivity()),
					AdSdk.getActivity());
			interstitialDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {

				@Override
				public void adDisplayed(AppLovinAd ad) {
					onAdShown(adType);
					onAdImpression(adType, "applovin");
				}

				@Override
				public void adHidden(AppLovinAd ad) {
					onAdClosed(adType);
					onAdDismissed(adType);
				}
			});
			interstitialDialog.setAdClickListener(new AppLovinAdClickListener() {

				@Override
				public void adClicked(AppLovinAd ad) {
					onAdClicked(adType, "applovin");
				}
			});
			interstitialDialog.setAdLoadListener(new AppLovinAdLoadListener() {

				// Left empty; the loaded notification comes from waitForAdReady's polling instead.
				@Override
				public void adReceived(AppLovinAd ad) {
				}

				@Override
				public void failedToReceiveAd(int errorCode) {
					onAdFailed(adType, errorCode + "");
				}
			});

			waitForAdReady();
		}
	}

	/**
	 * Polls on a background thread every 3 s. The loop checks at most 10 times (cnt reaches 10 > 9
	 * after the tenth failed check, about 27 s). If the ad never becomes ready, this reports
	 * neither loaded nor failed. When it does report, onAdLoaded runs on this thread, not the main
	 * thread.
	 */
	private void waitForAdReady() {
		new Thread() {
			public void run() {
				int cnt = 0;
				try {
					while (interstitialDialog == null || !interstitialDialog.isAdReadyToDisplay()) {
						cnt++;
						if (cnt > 9) {
							return;
						}
						Thread.sleep(3000);
					}
					onAdLoaded(adType, "applovin");
				} catch (Exception e) {
					DebugLog.logException(e);
				}
			}
		}.start();

	}

	private void reloadInterstitial() {
		// No action is taken for this message.
	}

	@Override
	public void showInterstitial(int slotId) {
		super.showInterstitial(slotId);
		adType = PopConfig.AdType.AD;
		reportEvent(1, adType, "applovin");
		if (interstitialDialog != null && interstitialDialog.isAdReadyToDisplay()) {
			interstitialDialog.show();
		} else {
			// The failure is reported before queuing TypeInterstitial, whose handler action does
			// nothing.
			onAdFailed(adType, "");
			DebugLog.logMessageExtra("applovin插屏还没有加载成功");
			getHandler().sendEmptyMessageDelayed(TypeInterstitial, 10);
		}
	}

	@Override
	public void loadBanner() {
		super.loadBanner();
		// The hasMessages check stops a second create from being queued between posting and the
		// handler running, since bannerView stays null until createBanner executes.
		if (bannerView == null && !getHandler().hasMessages(TypeCreateBanner)) {
			getHandler().sendEmptyMessage(TypeCreateBanner);
		}
	}

	private void createBanner() {
		bannerView = new AppLovinAdView(AppLovinAdSize.BANNER, AdSdk.getActivity());
		bannerView.setAdLoadListener(new AppLovinAdLoadListener() {

			@Override
			public void adReceived(AppLovinAd ad) {
				// A received banner is reported as loaded and then immediately as closed.
				onAdLoaded(AdType.Banner, "applovin");

				onAdClosed(AdType.Banner);
			}

			@Override
			public void failedToReceiveAd(int errorCode) {
				onAdFailed(AdType.Banner, errorCode + "");
			}
		});

		bannerView.setAdDisplayListener(new AppLovinAdDisplayListener() {

			@Override
			public void adHidden(AppLovinAd ad) {
				DebugLog.logMessageExtra(getChannel().getName() + "Banner onAdClosed");
			}

			@Override
			public void adDisplayed(AppLovinAd ad) {
				onAdImpression(AdType.Banner, "applovin");
			}
		});

		bannerView.setAdClickListener(new AppLovinAdClickListener() {

			@Override
			public void adClicked(AppLovinAd ad) {
				onAdClicked(AdType.Banner, "applovin");
			}

		});
		bannerView.loadNextAd();

		// Converts the 320x50 dp banner size to pixels; at density 2.0 this gives 640x100 px.
		float density = AdSdk.getActivity().getResources().getDisplayMetrics().density;
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int) (320 * density), (int) (50 * density));
		// The "bannerPos" config value (default "9") must parse as an int, or parseInt throws
		// NumberFormatException; the base class's getGravity maps it to a gravity.
		fl.gravity = getGravity(Integer.parseInt(ConfigStore.getConfig("bannerPos", "9")));

		getContainer().addView(bannerView, fl);
	}

	@Override
	public void showBanner(int slotId) {
		super.showBanner(slotId);
		reportEvent(1, AdType.Banner, "applovin");
		if (bannerView == null) {
			loadBanner();
		}
		// Both messages go to the same queue, so a create posted by loadBanner with no delay runs
		// before this refresh 10 ms later.
		getHandler().sendEmptyMessageDelayed(TypeBanner, 10);
	}

	private void reloadBanner() {
		if (bannerView == null) {
			return;
		}
		bannerView.loadNextAd();
	}

	@Override
	public void destroyBanner() {
		super.destroyBanner();
		if (bannerView == null) {
			return;
		}
		// Clearing the field lets the next loadBanner build a fresh view.
		bannerView.destroy();
		bannerView = null;
	}

	private void preloadVideo() {
		if (videoAd == null) {
			return;
		}
		videoAd.preload(new AppLovinAdLoadListener() {

			@Override
			public void adReceived(AppLovinAd ad) {
				DebugLog.logMessageExtra("adReceived");
				onAdLoaded(AdType.Video, "applovin");
			}

			// The retry check uses the channel state's count before onAdFailed is called. While
			// count is below 3, another preload is queued 60 s later.
			@Override
			public void failedToReceiveAd(int errorCode) {
				ChannelState cs = getChannelState(AdType.Video);
				if (cs.count < 3) {
					getHandler().sendEmptyMessageDelayed(TypeVideo, 60000);
				}
				onAdFailed(AdType.Video, errorCode + "");
			}
		});
	}

	@Override
	public void loadVideo() {
		super.loadVideo();
		if (videoAd == null) {
			// Created once, then a preload is posted to the main thread.
			videoAd = AppLovinIncentivizedInterstitial.create(AdSdk.getActivity());
			getHandler().sendEmptyMessage(TypeVideo);
		}
	}

	@Override
	public void showVideo(int slotId) {
		super.showVideo(slotId);
		reportEvent(1, AdType.Video, "applovin");
		// When nothing is ready, AdSdk is told the video closed, a failure is reported, and a
		// fresh preload is queued.
		if (videoAd == null || !videoAd.isAdReadyToDisplay()) {
			DebugLog.logMessageExtra("applovin视频还没有加载成功");
			AdSdk.onChannelAdClosed(ChannelType.applovin, AdType.Video);
			onAdFailed(AdType.Video, "");
			getHandler().sendEmptyMessageDelayed(TypeVideo, 10);
			return;
		}
		videoAd.show(AdSdk.getActivity(), new AppLovinAdRewardListener() {

			@Override
			public void validationRequestFailed(AppLovinAd ad, int responseCode) {
				onNoFill(AdType.Video);
			}

			@Override
			public void userRewardVerified(AppLovinAd ad, Map<String, String> response) {
				// A verified reward reports closed, rewarded and impression, in that order.
				onAdClosed(AdType.Video);
				onRewarded(AdType.Video, "applovin");
				onAdImpression(AdType.Video, "applovin");
			}

			@Override
			public void userRewardRejected(AppLovinAd ad, Map<String, String> response) {
			}

			@Override
			public void userOverQuota(AppLovinAd ad, Map<String, String> response) {
				onNoFill(AdType.Video);
			}

			@Override
			public void userDeclinedToViewAd(AppLovinAd ad) {
			}
		}, null, new AppLovinAdDisplayListener() {

			@Override
			public void adHidden(AppLovinAd ad) {
				onAdDismissed(AdType.Video);
				// Hiding the video queues a preload for the next one.
				getHandler().sendEmptyMessage(TypeVideo);
			}

			@Override
			public void adDisplayed(AppLovinAd ad) {
				onAdShown(AdType.Video);
			}
		});
	}

}
