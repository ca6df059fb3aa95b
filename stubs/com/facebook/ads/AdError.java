// Stand-in for the Facebook Audience Network SDK, which this build cannot fetch: only the members the SDK calls.
// A load with a non-empty placement id reports loaded on the main looper; a show reports displayed, completed, closed.
package com.facebook.ads;

public class AdError {
    public static final AdError NO_FILL = new AdError(1001, "No fill");
    public static final AdError INVALID_PLACEMENT = new AdError(1002, "Invalid placement id");
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getErrorCode() { return code; }
    public String getErrorMessage() { return message; }
}
