// Stand-in for the AppLovin SDK, which this build cannot fetch: only the members the SDK calls.
// Ads load on creation (reported on the main looper); a show reports displayed, reward verified, hidden.
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;

import java.util.HashMap;

public class AppLovinIncentivizedInterstitial {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AppLovinAd ad = new AppLovinAd() {};
    private boolean ready;

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial();
    }

    public boolean isAdReadyToDisplay() { return ready; }

    public void preload(AppLovinAdLoadListener listener) {
        main.post(() -> {
            ready = true;
            listener.adReceived(ad);
        });
    }

    public void show(Activity activity, AppLovinAdRewardListener rewardListener, Object playbackListener,
                     AppLovinAdDisplayListener displayListener) {
        ready = false;
        main.post(() -> {
            displayListener.adDisplayed(ad);
            rewardListener.userRewardVerified(ad, new HashMap<>());
            displayListener.adHidden(ad);
        });
    }
}
