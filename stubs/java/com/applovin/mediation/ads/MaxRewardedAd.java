/* Stand-in for AppLovin MAX's MaxRewardedAd: no ad ever fills, so every load fails (code 204) on the main looper and it is never ready. */
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd {
    private final String adUnitId;
    private MaxRewardedAdListener listener;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Makes a new object per call; MAX shares one instance per ad unit id.
     */
    public static MaxRewardedAd getInstance(String adUnitId, Context context) {
        return new MaxRewardedAd(adUnitId);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    /**
     * Drops the listener; MAX keeps it for revenue callbacks.
     */
    public void setRevenueListener(MaxAdRevenueListener listener) {
    }

    public void loadAd() {
        Log.i("AppLovin", "loadAd " + adUnitId);
        MaxError noFill = new MaxError() {
            public int getCode() { return 204; }
            public String getMessage() { return "No fill"; }
        };
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoadFailed(adUnitId, noFill));
    }

    public boolean isReady() {
        return false;
    }

    public void showAd() {
        Log.i("AppLovin", "showAd: not ready");
    }
}
