// Stand-in for the Google Mobile Ads (AdMob) SDK, which this build cannot fetch: only the members the SDK calls.
// A load with a non-empty id reports loaded on the main looper; a show reports opened, reward, closed.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
