/* Stand-in for the GameAnalytics SDK: what it is given is logged. */
package com.gameanalytics.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class GameAnalytics {
    private static final String TAG = "GameAnalytics";

    /**
     * Only logs the game key and drops the secret; the real SDK starts sessions.
     */
    public static void initialize(Context context, String gameKey, String secretKey) {
        Log.i(TAG, "initialize " + gameKey);
    }

    public static void addDesignEvent(String eventId, Map<String, Object> fields) {
        Log.i(TAG, "design " + eventId + " " + fields);
    }

    public static void addDesignEvent(String eventId, double value) {
        Log.i(TAG, "design " + eventId + " " + value);
    }

    public static void addBusinessEvent(String currency, int amount, String itemType, String itemId, String cartType) {
        Log.i(TAG, "business " + currency + " " + amount + " " + itemType + " " + itemId + " " + cartType);
    }
}
