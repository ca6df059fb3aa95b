// Stand-in for the Vungle publisher SDK, which this build cannot fetch: only the members the SDK calls.
// init with an app id succeeds on the main looper; a loaded placement is playable; a play starts and ends completed.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class VunglePub {
    private static final VunglePub instance = new VunglePub();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AdConfig globalConfig = new AdConfig();
    private final Set<String> playable = ConcurrentHashMap.newKeySet();
    private List<VungleAdEventListener> listeners = new ArrayList<>();

    public static VunglePub getInstance() { return instance; }

    public AdConfig getGlobalAdConfig() { return globalConfig; }

    public void init(Context context, String appId, String[] placements, VungleInitListener listener) {
        main.post(() -> {
            if (appId.isEmpty()) listener.onFailure(new IllegalArgumentException("no app id"));
            else listener.onSuccess();
        });
    }

    public void clearAndSetEventListeners(VungleAdEventListener... eventListeners) {
        listeners = new ArrayList<>(Arrays.asList(eventListeners));
    }

    public boolean isAdPlayable(String placementId) { return playable.contains(placementId); }

    public void loadAd(String placementId) {
        playable.add(placementId);
        main.post(() -> {
            for (VungleAdEventListener l : listeners) l.onAdAvailabilityUpdate(placementId, true);
        });
    }

    public void playAd(String placementId, AdConfig config) {
        boolean loaded = playable.remove(placementId);
        main.post(() -> {
            for (VungleAdEventListener l : listeners) {
                if (!loaded) {
                    l.onUnableToPlayAd(placementId, "not loaded");
                    continue;
                }
                l.onAdStart(placementId);
                l.onAdEnd(placementId, true, false);
            }
        });
    }
}
