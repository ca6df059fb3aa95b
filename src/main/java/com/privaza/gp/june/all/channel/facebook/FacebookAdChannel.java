/*
 * Adapts Facebook Audience Network ads to the AdChannel contract for interstitial, rewarded video
 * and banner ads. One instance is built at class load. Its constructor sets facebookInstalled when
 * any of three listed packages is installed, and interstitial and video loading require that flag.
 * Each placement id is read from ConfigStore on the first load, and an empty id disables that ad
 * type. A main-looper Handler keyed by codes 1 to 5 runs retries, banner creation and banner
 * refresh. The show methods are debounced by flags that sleeping threads clear after 2 s.
 */
package com.privaza.gp.june.all.channel.facebook;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.privaza.gp.june.DebugLog;
import com.privaza.gp.june.all.AdSdk;
import com.privaza.gp.june.all.adconfig.PopConfig;
import com.privaza.gp.june.all.adconfig.PopConfig.AdType;
import com.privaza.gp.june.all.channel.AdChannel;
import com.privaza.gp.june.all.channel.ChannelType;
import com.privaza.gp.june.all.channel.ChannelRegistry;
import com.privaza.gp.june.all.util.ConfigStore;
import com.privaza.gp.june.all.util.PackageChecker;

public class FacebookAdChannel extends AdChannel {
	private static FacebookAdChannel instance;
	static {
		instance = new FacebookAdChannel();
	}
	private FacebookAdChannel() {
		// Any one of the three package checks succeeding marks the channel as installed.
		if (PackageChecker.isPackageInstalled(AdSdk.getActivity(), "com.facebook.katana")
				|| PackageChecker.isPackageInstalled(AdSdk.getActivity(), "com.instagram.android")
				|| PackageChecker.isPackageInstalled(AdSdk.getActivity(), "com.facebook.orca")) {
			facebookInstalled = true;
		}
	}


	public static FacebookAdChannel getInstance() {
		return instance;
	}

	/**
	 * Instance field initializers run before the constructor body, so this false does not
	 * overwrite a true set in the constructor.
	 */
	public boolean facebookInstalled = false;
	String interstitialPlacementId="";
	private InterstitialAd interstitialAd;

	/**
	 * Set while showInterstitial's 2-second debounce window is open.
	 */
	private boolean interstitialThrottled=false;
	@Override
	public void loadVideo() {
		super.loadVideo();
	    // An empty id means not yet initialized. Once an id is stored, later calls skip setup. If
	    // the config is empty, Video is disabled and the id stays empty, so the next call reads
	    // the config again.
	    if("".equals(videoPlacementId)){
	    	if(!facebookInstalled){	    	
				DebugLog.logMessageExtra("[InitVideo]Facebook 没有安装客户端");
				this.setEnabled(PopConfig.AdType.Video,false);
	    	}else{
		    	videoPlacementId=ConfigStore.getConfig("fbVideoId", "");
		    	DebugLog.logMessageExtra( "Facebook 开始初始化:"+videoPlacementId);
				if("".equals(videoPlacementId)){
					DebugLog.logMessageExtra("[InitVideo]Facebook 插屏没有配置cha.chg");
					this.setEnabled(PopConfig.AdType.Video,false);
				}else{
					rewardedVideoAd = new RewardedVideoAd(AdSdk.getActivity(), videoPlacementId);
					rewardedVideoAd.setAdListener(new RewardedVideoAdListener() {

						@Override
						public void onError(Ad ad, AdError error) {
							DebugLog.logMessageExtra( "onError:"+error.getErrorMessage());
							// A no-fill error goes to onNoFill; every other code goes to
							// onAdFailed as a string.
							if(AdError.NO_FILL.getErrorCode()==error.getErrorCode()){
								onNoFill(AdType.Video);
							}else{
								onAdFailed(AdType.Video, error.getErrorCode()+"");
							}
							reportError(AdType.Video, "facebook", error.getErrorCode());
							// Only these four error codes schedule a retry (message 4, retryVideo)
							// after 60 s, and only while the channel state's count is below 3.
							if(error.getErrorCode()==1000||error.getErrorCode()==1001||error.getErrorCode()==2000||error.getErrorCode()==2001){
								ChannelState cs=getChannelState(AdType.Video);
								if(cs.count<3){
									getHandler().sendEmptyMessageDelayed(4, 60 * 1000);
								}
							}
						}

						@Override
						public void onAdLoaded(Ad ad) {
							DebugLog.logMessageExtra( "onAdLoaded:"+ad.getPlacementId());
							FacebookAdChannel.this.onAdLoaded(AdType.Video, "facebook");
						}

						@Override
						public void onAdClicked(Ad ad) {
							DebugLog.logMessageExtra( "onAdClicked:"+ad.getPlacementId());
							FacebookAdChannel.this.onAdClicked(AdType.Video, "facebook");
						}

						@Override
						public void onLoggingImpression(Ad ad) {
							DebugLog.logMessageExtra( "onInterstitialDisplayed:"+ad.getPlacementId());
							onAdShown(AdType.Video);
							onAdImpression(AdType.Video, "facebook");
						}

						// Completion reports the reward first, then closed.
						@Override
						public void onRewardedVideoCompleted() {
							onRewarded(AdType.Video, "facebook");
							onAdClosed(AdType.Video);
						}

						@Override
						public void onRewardedVideoClosed() {
							onAdDismissed(AdType.Video);
							// Message 4 runs retryVideo to load the next video.
							getHandler().sendEmptyMessage(4);
						}
					});
					rewardedVideoAd.loadAd();
				}
	    	}
	    }
	}

	@Override
	public void loadInterstitial() {
		super.loadInterstitial();
	    if("".equals(interstitialPlacementId)){
	    	if(!facebookInstalled){	    	
				DebugLog.logMessageExtra("[InitAd]Facebook 没有安装客户端");
				this.setEnabled(PopConfig.AdType.AD,false);
	    	}else{
		    	interstitialPlacementId=ConfigStore.getConfig("fbPlacementId", "");
		    	DebugLog.logMessageExtra("Facebook 开始初始化:"+interstitialPlacementId);
				if("".equals(interstitialPlacementId)){
					DebugLog.logMessageExtra("[InitAd]Facebook 插屏没有配置cha.chg");
					this.setEnabled(PopConfig.AdType.AD,false);
				}else{
					interstitialAd = new InterstitialAd(AdSdk.getActivity(),interstitialPlacementId);
					interstitialAd.setAdListener(new InterstitialAdListener() {

						@Override
						public void onInterstitialDisplayed(Ad ad) {
							// Cleared while an interstitial is on screen and set again on
							// dismissal; showInterstitial and canShow both check it.
							interstitialAllowed=false;
							DebugLog.logMessageExtra( "onInterstitialDisplayed:"+ad.getPlacementId());
							onAdShown(AdType.AD);
							onAdImpression(AdType.AD, "facebook");
						}
						
						@Override
						public void onInterstitialDismissed(Ad ad ) {
							DebugLog.logMessageExtra( "onInterstitialDismissed:"+ad.getPlacementId());
							interstitialAllowed=true;
							onAdClosed(AdType.AD);
							onAdDismissed(AdType.AD);
							// Message 1 runs retryInterstitial to load the next interstitial.
							getHandler().sendEmptyMessage(1);
						}

						@Override
						public void onError(Ad ad, AdError error) {
							DebugLog.logMessageExtra("onError:"+ad.getPlacementId()+" , "+error.getErrorCode()+" , "+error.getErrorMessage());
							if(AdError.NO_FILL.getErrorCode()==error.getErrorCode()){
								onNoFill(AdType.AD);
							}else{
								onAdFailed(AdType.AD, error.getErrorCode()+"");
							}
							reportError(AdType.AD, "facebook", error.getErrorCode());
							// Error codes outside the four listed ones always trigger
							// ChannelRegistry.initVideoAndBanner. A listed code triggers it only
							// when count is exactly 2. For example, code 1001 with count 2 both
							// schedules a retry (2 < 3) and re-initializes, while count 3 does
							// neither.
							boolean retryInit=false;
							if(error.getErrorCode()==1000||error.getErrorCode()==1001||error.getErrorCode()==2000||error.getErrorCode()==2001){
								ChannelState cs=getChannelState(AdType.AD);
								if(cs.count<3){
									getHandler().sendEmptyMessageDelayed(1, 60 * 1000);
								}
								if(cs.count==2){
									retryInit=true;
								}
							}else{
								retryInit=true;
							}
							if(retryInit){
								ChannelRegistry.initVideoAndBanner();
							}
						}

						@Override
						public void onAdLoaded(Ad ad) {
							DebugLog.logMessageExtra( "onAdLoaded:"+ad.getPlacementId());
							FacebookAdChannel.this.onAdLoaded(AdType.AD, "facebook");
						}

						@Override
						public void onAdClicked(Ad ad) {
							DebugLog.logMessageExtra( "onAdClicked:"+ad.getPlacementId());
							FacebookAdChannel.this.onAdClicked(AdType.AD, "facebook");
						}

						@Override
						public void onLoggingImpression(Ad ad) {
							DebugLog.logMessageExtra( "onLoggingImpression:"+ad.getPlacementId());
						}
					});
					interstitialAd.loadAd();
				}
	    	}
	    }
	}	
	
	private String bannerPlacementId="";
	private AdView bannerAd;
	@Override
	public void loadBanner() {
		super.loadBanner();
		if("".equals(bannerPlacementId)){
			// Unlike the other two types, banner setup does not depend on facebookInstalled.
			bannerPlacementId=ConfigStore.getConfig("facebookBanner", "");
			DebugLog.logMessageExtra( "Facebook 横幅开始初始化 :" + bannerPlacementId);
			if("".equals(bannerPlacementId)){
				DebugLog.logMessageExtra( "[InitBanner]Facebook 插屏没有配置cha.chg");
				this.setEnabled(PopConfig.AdType.Banner,false);
			}else{
				// Message 3 runs createBanner on the main thread.
				getHandler().sendEmptyMessage(3);		
			}
		}
	}

	private void createBanner() {
		float density = AdSdk.getActivity().getResources().getDisplayMetrics().density;
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int) (320 * density), (int) (50 * density));
		fl.gravity = getGravity(Integer.parseInt(ConfigStore.getConfig("bannerPos", "9")));
		
		// The view is created and added here but not loaded; the first loadAd comes from the
		// refresh message queued by showBanner.
		bannerAd = new AdView(AdSdk.getActivity(), bannerPlacementId, AdSize.BANNER_HEIGHT_50);

		bannerAd.setAdListener(new AdListener() {
			
			@Override
			public void onError(Ad ad, AdError error) {
				DebugLog.logMessageExtra(getChannel().getName() + " Banner onError : " + ad.getPlacementId() + " , "
						+ error.getErrorCode() + " , " + error.getErrorMessage());
				// Banner failures pass the error message, not the numeric code, to onAdFailed.
				onAdFailed(AdType.Banner, error.getErrorMessage());
				reportError(AdType.Banner, "facebook", error.getErrorCode());
				if(error.getErrorCode()==1000||error.getErrorCode()==1001||error.getErrorCode()==2000||error.getErrorCode()==2001){
					ChannelState cs=getChannelState(AdType.Banner);
					if(cs.count<3){
						// Message 2 reloads the banner after 60 s.
						getHandler().sendEmptyMessageDelayed(2, 60000);
					}
				}
			}
			
			@Override
			public void onAdLoaded(Ad ad) {
				DebugLog.logMessageExtra(getChannel().getName() + " Banner onAdLoaded : " + ad.getPlacementId());
				// Each banner load is counted as an impression and then reported closed.
				FacebookAdChannel.this.onAdLoaded(AdType.Banner,"facebook");
				onAdImpression(AdType.Banner, "facebook");
				onAdClosed(AdType.Banner);
			}
			
			@Override
			public void onAdClicked(Ad ad) {
				FacebookAdChannel.this.onAdClicked(AdType.Banner,"facebook");
				DebugLog.logMessageExtra(getChannel().getName() + " Banner onAdClicked : " + ad.getPlacementId());
			}

			@Override
			public void onLoggingImpression(Ad ad) {
				DebugLog.logMessageExtra(getChannel().getName() + " Banner onLoggingImpression : " + ad.getPlacementId());
			}
		});
		getContainer().addView(bannerAd, fl);
	}

	private boolean videoThrottled = false;

	@Override
	public void showInterstitial(int slotId) {
		super.showInterstitial(slotId);
		// Calls arriving within about 2 s of an accepted call return early without reporting an
		// event; the thread below clears the flag after sleeping.
		if (interstitialThrottled) {
			return;
		}
		interstitialThrottled = true;
		new Thread() {
			public void run() {
				try {
					Thread.sleep(2000);
					interstitialThrottled = false;
				} catch (Exception e) {
					DebugLog.logException(e);
				}
			}
		}.start();
		reportEvent(1, AdType.AD, "facebook");
		DebugLog.logMessage("" + interstitialAllowed);
		try {
			// If the ad is not allowed or not loaded, nothing is shown and no failure is reported;
			// any exception from show is only logged.
			if (interstitialAllowed&&interstitialAd != null && interstitialAd.isAdLoaded()) {
				interstitialAd.show();
			}
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	private boolean interstitialAllowed = true;

	/**
	 * Loads directly only when the registry's AD channel list is empty; otherwise it re-posts
	 * message 1 every 10 s until that holds. Any exception from the lookup falls back to loading
	 * directly.
	 */
	private void retryInterstitial() {
		try {
			if (ChannelRegistry.channelsByType.get(PopConfig.AdType.AD).size() == 0) {
				if (interstitialAd != null) {
					interstitialAd.loadAd();
				}
			}else{
				getHandler().sendEmptyMessageDelayed(1, 10 * 1000);
			}
		} catch (Exception e) {
			DebugLog.logException(e);
			if (interstitialAd != null) {
				interstitialAd.loadAd();
			}
		}
	}
	
	/**
	 * Same scheme as retryInterstitial, for video with message 4.
	 */
	private void retryVideo(){
		try {
			if (ChannelRegistry.channelsByType.get(PopConfig.AdType.Video).size() == 0) {
				if (rewardedVideoAd != null) {
					rewardedVideoAd.loadAd();
				}
			}else{
				getHandler().sendEmptyMessageDelayed(4, 10 * 1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (rewardedVideoAd != null) {
				rewardedVideoAd.loadAd();
			}
		}
	}

	private RewardedVideoAd rewardedVideoAd;
	private String videoPlacementId = "";

	@Override
	public void showVideo(int slotId) {
		super.showVideo(slotId);
		if (videoThrottled) {
			// While debounced, AdSdk is told the video closed immediately, so the caller does not
			// wait for a callback.
			AdSdk.onChannelAdClosed(ChannelType.facebook, PopConfig.AdType.Video);
			return;
		}
		videoThrottled = true;
		new Thread() {
			public void run() {
				try {
					Thread.sleep(2000);
					videoThrottled = false;
				} catch (Exception e) {
					DebugLog.logException(e);
				}
			}
		}.start();
		reportEvent(1, AdType.Video, "facebook");
		// When no video is loaded, nothing is shown and no failure is reported.
		if (rewardedVideoAd != null && rewardedVideoAd.isAdLoaded()) {
			try {
				rewardedVideoAd.show();
			} catch (Exception e) {
				DebugLog.logException(e);
			}
		}
	}


	/**
	 * 刷新播放的横幅广告.
	 */
	private void reloadBanner() {
		try {
			// If bannerAd is null, the resulting NullPointerException is caught and logged.
			bannerAd.loadAd();
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	@Override
	public void showBanner(int slotId) {
		super.showBanner(slotId);
		if (this.bannerThrottled) {
			return;
		}
		this.bannerThrottled = true;
		new Thread() {
			public void run() {
				try {
					Thread.sleep(2000);
					bannerThrottled = false;
				} catch (Exception e) {
					DebugLog.logException(e);
				}
			}
		}.start();
		reportEvent(1, AdType.Banner, "facebook");
		// Queues a create only if no banner exists and none is pending. The refresh posted 10 ms
		// later then runs after that create in the same queue.
		if (bannerAd == null && !getHandler().hasMessages(3)) {
			getHandler().sendEmptyMessage(3);
		}
		getHandler().sendEmptyMessageDelayed(2, 10);
	}

	private boolean bannerThrottled = false;

	@Override
	public void destroyBanner() {
		super.destroyBanner();
		if (bannerAd == null) {
			return;
		}
		bannerAd.destroy();
		// After destroy, loadBanner does not rebuild the view because the placement id is already
		// set; showBanner does rebuild it.
		bannerAd = null;
	}

	private Handler handler = null;

	private Handler getHandler() {
		if (handler == null) {
			// Codes: 1 runs retryInterstitial, 2 reloadBanner, 3 createBanner, 4 retryVideo, 5
			// loadInterstitial.
			handler = new Handler(Looper.getMainLooper()) {
				public void dispatchMessage(Message m) {
					switch (m.what) {
					case 1:
						retryInterstitial();
						break;
					case 2:
						reloadBanner();
						break;
					case 3:
						createBanner();
						break;
					case 4:
						retryVideo();
						break;						
					case 5:
						loadInterstitial();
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
		return ChannelType.facebook;
	}

	@Override
	public boolean supports(PopConfig.AdType adtype) {
		// Interstitial and video depend on an installed package, while banner is always supported.
		switch (adtype) {
		case AD:
			return facebookInstalled;
		case Video:
			return facebookInstalled;
		case Banner:
			return true;
		}
		return false;
	}

	@Override
	public boolean canShow(PopConfig.AdType adtype) {
		switch (adtype) {
		case AD:
			// An interstitial can show only when it is allowed, has an id, is not busy, and its ad
			// has loaded.
			return interstitialAllowed&&!"".equals(interstitialPlacementId)&&!isBusy(adtype) && interstitialAd != null && interstitialAd.isAdLoaded();
		case Video:
			return !"".equals(videoPlacementId)&&!isBusy(adtype) && rewardedVideoAd != null && rewardedVideoAd.isAdLoaded();
		case Banner:
			// Banner needs only an id and a free channel, since showBanner builds and refreshes
			// the view itself.
			return !"".equals(bannerPlacementId)&&!isBusy(adtype);
		}
		return false;
	}

}
