// Stand-in for the AppLovin SDK, which this build cannot fetch: only the members the SDK calls.
// Ads load on creation (reported on the main looper); a show reports displayed, reward verified, hidden.
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);
    void adHidden(AppLovinAd ad);
}
