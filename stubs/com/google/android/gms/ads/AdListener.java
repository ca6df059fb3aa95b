// Stand-in for the Google Mobile Ads (AdMob) SDK, which this build cannot fetch: only the members the SDK calls.
// A load with a non-empty id reports loaded on the main looper; a show reports opened, reward, closed.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {}
    public void onAdFailedToLoad(int errorCode) {}
    public void onAdLeftApplication() {}
    public void onAdLoaded() {}
    public void onAdOpened() {}
    public void onAdClicked() {}
}
