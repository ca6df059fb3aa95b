// Stand-in for the Google Mobile Ads (AdMob) SDK, which this build cannot fetch: only the members the SDK calls.
// A load with a non-empty id reports loaded on the main looper; a show reports opened, reward, closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View {
    private final Handler main = new Handler(Looper.getMainLooper());
    private String adUnitId = "";
    private AdListener listener;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(0xFFFF8F00); // the banner shows as an amber block
    }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public void setAdListener(AdListener listener) { this.listener = listener; }
    public void setAdSize(AdSize size) {}

    public void loadAd(AdRequest request) {
        main.post(() -> {
            // An empty id fails the load here, while the real AdView throws instead.
            if (adUnitId.isEmpty()) listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            else listener.onAdLoaded();
        });
    }

    public void destroy() {
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
    }
}
