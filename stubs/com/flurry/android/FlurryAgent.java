// Stand-in for the Flurry analytics service, which this build cannot fetch: only the members the SDK calls.
// It starts a session and logs each event with its parameters under the tag "FlurryAgent".
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class FlurryAgent {
    public static class Builder {
        private FlurryAgentListener listener;

        public Builder withLogEnabled(boolean enabled) { return this; }
        public Builder withListener(FlurryAgentListener listener) { this.listener = listener; return this; }

        public void build(Context context, String apiKey) {
            Log.i("FlurryAgent", "session " + apiKey);
            if (listener != null) listener.onSessionStarted();
        }
    }

    public static void logEvent(String event) {
        Log.i("FlurryAgent", event);
    }

    public static void logEvent(String event, Map<String, String> params, boolean timed) {
        Log.i("FlurryAgent", event + " " + new TreeMap<>(params));
    }
}
