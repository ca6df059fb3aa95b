// Stand-in for the AppLovin SDK, which this build cannot fetch: only the members the SDK calls.
// Ads load on creation (reported on the main looper); a show reports displayed, reward verified, hidden.
package com.applovin.sdk;

import java.util.Map;

public interface AppLovinAdRewardListener {
    void validationRequestFailed(AppLovinAd ad, int responseCode);
    void userRewardVerified(AppLovinAd ad, Map<String, String> response);
    void userRewardRejected(AppLovinAd ad, Map<String, String> response);
    void userOverQuota(AppLovinAd ad, Map<String, String> response);
    void userDeclinedToViewAd(AppLovinAd ad);
}
