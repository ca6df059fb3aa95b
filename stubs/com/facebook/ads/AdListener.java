// Stand-in for the Facebook Audience Network SDK, which this build cannot fetch: only the members the SDK calls.
// A load with a non-empty placement id reports loaded on the main looper; a show reports displayed, completed, closed.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError error);
    void onAdLoaded(Ad ad);
    void onAdClicked(Ad ad);
    void onLoggingImpression(Ad ad);
}
