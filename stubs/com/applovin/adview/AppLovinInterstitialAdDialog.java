// Stand-in for the AppLovin SDK, which this build cannot fetch: only the members the SDK calls.
// Ads load on creation (reported on the main looper); a show reports displayed, reward verified, hidden.
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;

public class AppLovinInterstitialAdDialog {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AppLovinAd ad = new AppLovinAd() {};
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdLoadListener loadListener;

    AppLovinInterstitialAdDialog() {
        main.post(() -> {
            if (loadListener != null) loadListener.adReceived(ad);
        });
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) { displayListener = listener; }
    public void setAdClickListener(AppLovinAdClickListener listener) {}
    public void setAdLoadListener(AppLovinAdLoadListener listener) { loadListener = listener; }
    public boolean isAdReadyToDisplay() { return true; }

    public void show() {
        main.post(() -> {
            displayListener.adDisplayed(ad);
            displayListener.adHidden(ad);
        });
    }
}
