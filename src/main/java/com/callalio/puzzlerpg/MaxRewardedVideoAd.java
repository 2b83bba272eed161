/*
 * Wraps one rewarded ad unit for Main: it loads ads, shows one only when ready and forwards load,
 * start, close, reward and revenue events to Main. Listeners are registered in the constructor,
 * and LoadAd starts the first load. After a failed load the class retries by itself with a growing
 * delay, and after a failed display it reloads at once.
 */
package com.callalio.puzzlerpg;

import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.concurrent.TimeUnit;

public class MaxRewardedVideoAd implements MaxRewardedAdListener, MaxAdRevenueListener {
    public Main mainActivity;
    public MaxRewardedAd rewardedAd;

    public static String TAG = "MaxRewardedVideoAdListener";


    /**
     * The number of consecutive failed loads; onAdLoaded resets it to 0.
     */
    public int failedLoadCount;

    public MaxRewardedVideoAd(Main activity) {
        mainActivity = activity;
        rewardedAd = MaxRewardedAd.getInstance("YOUR_MAX_AD_UNIT_ID", mainActivity);
        rewardedAd.setListener(this);
        rewardedAd.setRevenueListener(this);

    }

    public void LoadAd() {
        rewardedAd.loadAd();
    }

    public boolean isReady() {
        return rewardedAd.isReady();
    }

    /**
     * Returns false without starting a load when no ad is ready.
     */
    public boolean ShowAd() {
        if (isReady()) {
            rewardedAd.showAd();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        failedLoadCount = 0;
        Log.i(TAG, "MAX: ad loaded");
        mainActivity.rewardedVideoDidLoad("");

    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onAdHidden(MaxAd ad) {
        Log.i(TAG, "MAX: ad hidden");
        mainActivity.rewardedVideoDidClose("");
    }

    @Override
    public void onAdClicked(MaxAd ad) {

    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // The delay is 2^min(6, failures) seconds: 2s after the first failure, 4s after the
        // second, and 64s from the sixth onward.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, ++failedLoadCount)));
        // A Handler created this way posts to the looper of the thread that runs the callback.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run() {
                rewardedAd.loadAd();
            }
        }, delayMillis );

        Log.e(TAG, "MAX: ad failed to load: " + failedLoadCount);
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        rewardedAd.loadAd();
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        // The revenue value is narrowed from double to float before it is passed to Main.
        float revenue = (float) ad.getRevenue();
        mainActivity.rewardedVideoOnAdRevenuePaid(revenue);
    }

    @Override
    public void onRewardedVideoStarted(final MaxAd maxAd)
    {
        Log.i(TAG, "MAX: video started");
        mainActivity.rewardedVideoDidStart("");
    }

    @Override
    public void onRewardedVideoCompleted(final MaxAd maxAd)
    {
        Log.i(TAG, "MAX: ad completed");
    }

    @Override
    public void onUserRewarded(final MaxAd maxAd, final MaxReward maxReward)
    {
        Log.i(TAG, "MAX: on rewarded");
        // Passes Main's counter field as it stands.
        mainActivity.rewardedVideoShouldReward("",mainActivity.counter);
    }




}
