// Stand-in for the Google Mobile Ads (AdMob) SDK, which this build cannot fetch: only the members the SDK calls.
// A load with a non-empty id reports loaded on the main looper; a show reports opened, reward, closed.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
