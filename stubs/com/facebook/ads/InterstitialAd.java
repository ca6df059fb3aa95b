// Stand-in for the Facebook Audience Network SDK, which this build cannot fetch: only the members the SDK calls.
// A load with a non-empty placement id reports loaded on the main looper; a show reports displayed, completed, closed.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends FullScreenAd<InterstitialAdListener> {
    public InterstitialAd(Context context, String placementId) { super(placementId); }

    void play() {
        listener.onInterstitialDisplayed(this);
        listener.onLoggingImpression(this);
        listener.onInterstitialDismissed(this);
    }
}
