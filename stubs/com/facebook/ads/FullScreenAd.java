// Stand-in for the Facebook Audience Network SDK, which this build cannot fetch: only the members the SDK calls.
// A load with a non-empty placement id reports loaded on the main looper; a show reports displayed, completed, closed.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

/** What the stand-in's interstitial and rewarded video share: load, then one show per load. */
abstract class FullScreenAd<L extends AdListener> implements Ad {
    final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    L listener;
    private boolean loaded;

    FullScreenAd(String placementId) { this.placementId = placementId; }

    public String getPlacementId() { return placementId; }
    public void setAdListener(L listener) { this.listener = listener; }
    public boolean isAdLoaded() { return loaded; }

    public void loadAd() {
        main.post(() -> {
            if (placementId.isEmpty()) {
                listener.onError(this, AdError.INVALID_PLACEMENT);
            } else {
                loaded = true;
                listener.onAdLoaded(this);
            }
        });
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        main.post(this::play);
    }

    abstract void play();
}
