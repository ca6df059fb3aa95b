// Stand-in for the Facebook Audience Network SDK, which this build cannot fetch: only the members the SDK calls.
// A load with a non-empty placement id reports loaded on the main looper; a show reports displayed, completed, closed.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View implements Ad {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    private AdListener listener;

    /**
     * The size is ignored here, while the real AdView sizes the banner from it.
     */
    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        setBackgroundColor(0xFF1565C0); // the banner shows as a blue block
        this.placementId = placementId;
    }

    public String getPlacementId() { return placementId; }
    public void setAdListener(AdListener listener) { this.listener = listener; }

    public void loadAd() {
        main.post(() -> {
            if (placementId.isEmpty()) listener.onError(this, AdError.INVALID_PLACEMENT);
            else listener.onAdLoaded(this);
        });
    }

    public void destroy() {
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
    }
}
