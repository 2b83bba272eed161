/* Stand-in for the Play Billing Library's Purchase: reads its fields from the purchase JSON it is made from. */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Purchase {
    private final String json;
    private final String signature;
    private final JSONObject parsed;
    private final String purchaseToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.json = jsonPurchaseInfo;
        this.signature = signature;
        this.parsed = new JSONObject(jsonPurchaseInfo);
        this.purchaseToken = parsed.optString("purchaseToken");
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        JSONArray ids = parsed.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                skus.add(ids.optString(i));
            }
        } else if (parsed.has("productId")) {
            skus.add(parsed.optString("productId"));
        }
        return skus;
    }

    public String getOrderId() {
        return parsed.optString("orderId", null);
    }

    /**
     * Unlike the Play Billing Library's PurchaseState, this stub has no UNSPECIFIED_STATE
     * constant, which is 0 in the library.
     */
    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    // The JSON's 4 is PENDING, anything else PURCHASED.
    public int getPurchaseState() {
        return parsed.optInt("purchaseState", 1) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public String getOriginalJson() {
        return json;
    }

    public String getSignature() {
        return signature;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        String id = parsed.optString("obfuscatedAccountId", null);
        return id == null ? null : new AccountIdentifiers(id);
    }
}
