/*
 * Keeps a purchase's JSON text and signature as given, and reads its product id and token out of
 * the JSON once, in the constructor.
 */
package com.privaza.OffPaySdk2.OffCheckOut.OffPay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, as the Play Store reports it (JSON data and its signature).
 */
public class Purchase {
    String mItemType;
    String mOriginalJson;
    String mSignature;
    String mSku;
    String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Throws JSONException on text that is not a JSON object. optString gives "" for a missing
        // productId or purchaseToken, so the getters do not return null.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
    public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
