// Stand-in for the AppLovin SDK, which this build cannot fetch: only the members the SDK calls.
// Ads load on creation (reported on the main looper); a show reports displayed, reward verified, hidden;
// a banner view reports displayed when an ad loads into it while it is on screen.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;

public class AppLovinAdView extends View {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AppLovinAd ad = new AppLovinAd() {};
    private AppLovinAdLoadListener loadListener;
    private AppLovinAdDisplayListener displayListener;

    public AppLovinAdView(AppLovinAdSize size, Context context) {
        super(context);
        setBackgroundColor(0xFF6A1B9A); // the banner shows as a purple block
    }

    public void setAdLoadListener(AppLovinAdLoadListener listener) { loadListener = listener; }
    public void setAdDisplayListener(AppLovinAdDisplayListener listener) { displayListener = listener; }
    /**
     * The click listener is ignored here, so clicks are never reported, unlike AppLovin.
     */
    public void setAdClickListener(AppLovinAdClickListener listener) {}

    public void loadNextAd() {
        main.post(() -> {
            loadListener.adReceived(ad);
            if (isShown()) displayListener.adDisplayed(ad); // a banner is displayed while it is on screen
        });
    }

    public void destroy() {
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
    }
}
