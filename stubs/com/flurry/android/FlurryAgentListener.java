// Stand-in for the Flurry analytics service, which this build cannot fetch: only the members the SDK calls.
// It starts a session and logs each event with its parameters under the tag "FlurryAgent".
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
