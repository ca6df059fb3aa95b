package com.privaza.OffPaySdk2.OffCheckOut.OffPay.util;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has associated with it an IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */

public class IabException extends Exception {
    IabResult mResult;

    /**
     * Every constructor ends in the (IabResult, Exception) one, which reads r.getMessage(), so a
     * null result throws NullPointerException.
     */
    public IabException(IabResult r) {
        this(r, null);
    }
    
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabException(IabResult r, Exception cause) {
        // The exception message is the result's message, and the cause may be null.
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the {@link IabResult} (an error) that this exception is based on. */
    public IabResult getResult() { return mResult; }
}
