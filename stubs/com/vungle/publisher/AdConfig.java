// Stand-in for the Vungle publisher SDK, which this build cannot fetch: only the members the SDK calls.
// init with an app id succeeds on the main looper; a loaded placement is playable; a play starts and ends completed.
package com.vungle.publisher;

public class AdConfig {
    public void setSoundEnabled(boolean soundEnabled) {}
}
