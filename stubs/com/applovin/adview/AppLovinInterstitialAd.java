// Stand-in for the AppLovin SDK, which this build cannot fetch: only the members the SDK calls.
// Ads load on creation (reported on the main looper); a show reports displayed, reward verified, hidden.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {
    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAdDialog();
    }
}
