/* Stand-in for the Play Billing Library's SkuDetails: reads the product id and price from its JSON. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject parsed;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        parsed = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return parsed.optString("productId");
    }

    public String getPrice() {
        return parsed.optString("price");
    }
}
