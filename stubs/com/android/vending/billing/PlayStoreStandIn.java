// Stand-in for the Play Store's billing service (not the real store). It answers unpaid: a purchase
// ends "user cancelled" and nothing is owned. Only a test's own call to setPaid(true) makes it sell;
// a sale is signed with a test key whose public half is the gpKey in assets/pay_off_config, and the
// buy intent carries the store's answer (RESPONSE_CODE, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
    private static final String TEST_PRIVATE_KEY = "MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQD01iLhBEcG5qAljlO1c06JnCgFHPQ/kHe7+lvIRaS5j3KcF5N9Ovf+lQuxckcGG9V4nScswbfwUQXb6ni6zNnH70w+XvIXyYFzm422uRgH9kYNSuUmXds0TLOvB/rP8eHsnLbr8kHxBeEQSrJFQgP4jyMe6pEU3APXRxFwxBFxvpOEY7wvmvMgF1neeZXGHkzAqBl/age7R+4l/QPxVuJI/XuSFa6LQ/at1oJVAAZS/2xSRgOktorDqCSgVZXLGbnQ1dzqnLQHc65uqYlwJAe8Jvf/cZimY5S+ow9y0vYGU1Xplb3LN5kbChImgEGFfmP/Aki0vKA+nPePMd8SsxDcAtEBHJUIdqEPheipyj6hbqEVGJh4VwZW1S5WbH72zDJF/SjpsupuaPrmIpDT/KY7RydeVoD0F2RUJLsMdwJOgTRNicmT5f0TIwNY/ceQwf2KAY2aGWduYUxynVBI7H38JqS7s4O+mBv1mt3ekI8FIVDsIF2EvOB4q9AVn9XR2xPtSW0HIZm09DD9gMSmIVYYQVmdX+5nqgbgkMuMHC4GzUQuW4xymQ65F+w9wdohxfKN16eay/JNYv3z1J4BlzNCLn9mYdBcR4uLtU5cWErTLwMTkFeBBOJ9KRBa29CiBw5fRlkyYVECp1PDFdvNXk5zs5EYzRS2nHLLQyyMHsvt/7NJ1IQPc4UjdBTFcED/81Cna+62AG9n211XvVhYUfNWwJaP+FKO+m2jiJPkj/k1NrdA+b3kkCqZlMGpXowbSmHVsElG3rFbsuLoW0kkQKqZELK4peVhm+sPcdr2I/nOTM917zmAvS/AZHc1sEV71HtMsaUbLZqbOgkcLQ9g33UuhLaA5V3LlmRa3Je/BUXSyAR41GOW1MoEC4W6wrWGREvFMGrnVWbv03MmhamKsV1t09jSBBXCnpvfXkTvJlI1O3fdSUAOjMA+OblhkrG64zRtIdSvEAlhHo9TzIFVxDh3/8wri3PR+CrWjp62FeAOmQtid+S7a3BHco1eZZAf/ltSw6Q/nMtckPE60fcDJKG/dkCGqHz0Jnjt1gzUBZucXveP0mZfpwAGLUvIRsH8sfG35seloHpD6YQ9dMaAvQ8kF0A51GAZyHYOtq6oGVHx/Hc9Bx+1c5tHYKQShUuCxz7xGppr/DL2T5iV5RqehCsYGLjqjI0iZuNw+dNj5ml3jUNOJvN42qdMnOlR9d24bl/v03vbHpZPFdyeGA+0TX01Uc6Gcn51r4ts24ua9yOV2HREYgkkwxSBkzAQZoOZZlV6s1F843derM4DQST2UWjjdVUaIcwRcmQ6PF4sl4/VM6/jCvYfLCuypLH83gs+3jlL1U0QL0IN5ucgi9WXljwdMtlcergYng027iCbaFr0XLiAdvBxTZiCvNMbfiUKvP2cii3KA5Ux9xl6AkCK6rL0svbNfvvhUImaoMLa3N2wvFvkhRkFevDA3ICvRaQid9Za+SkPDbNG7xBB6mPrmMAmrmUxoB2A30Ev9GyWIYrl5DnBh7tWFCPdahnmHGweLSbqrUKdkoZh+4zsPkOb/4JunfoNtT1vndPhrG==";
    private final Context context;
    private final Map<String, String[]> owned = new LinkedHashMap<>(); // token -> type, data, signature
    private boolean paid = false;

    public PlayStoreStandIn(Context context) {
        this.context = context;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Always 0 whatever the version or type; the real service answers 3 for an API version it
        // does not support.
        return 0;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!paid) {
            // The real store returns a buy intent and reports a cancel only after its screen; here
            // no intent is returned.
            answer.putInt("RESPONSE_CODE", 1); // user cancelled
            return answer;
        }
        try {
            String token = UUID.randomUUID().toString();
            String data = new JSONObject().put("orderId", "GPA." + token).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
            String signature = sign(data);
            synchronized (owned) {
                owned.put(token, new String[] {type, data, signature});
            }
            Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
            answer.putInt("RESPONSE_CODE", 0);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, result, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            answer.putInt("RESPONSE_CODE", 6); // error
        }
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The continuation token is ignored and none is returned, so all purchases come in one
        // page.
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        synchronized (owned) {
            for (String[] purchase : owned.values()) {
                if (purchase[0].equals(type)) {
                    data.add(purchase[1]);
                    signatures.add(purchase[2]);
                }
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (owned) {
            return owned.remove(purchaseToken) != null ? 0 : 8; // 8: item not owned
        }
    }

    private static String sign(String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.decode(TEST_PRIVATE_KEY, Base64.DEFAULT))));
        signature.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}
