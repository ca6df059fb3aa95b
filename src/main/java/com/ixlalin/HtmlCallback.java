/*
 * Callback through which a non-Unity host learns that an ad completed with a reward.
 */
package com.ixlalin;

public interface HtmlCallback {
    void onSuccess();
}
