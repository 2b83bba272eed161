/* Stand-in for AppLovin's AppLovinSdk: initialization always completes, on the main looper. */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    /**
     * Makes a new object per call; the SDK returns one shared instance.
     */
    public static AppLovinSdk getInstance(Context context) {
        return new AppLovinSdk();
    }

    public void setMediationProvider(String provider) {
        Log.i("AppLovin", "setMediationProvider " + provider);
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        Log.i("AppLovin", "initializeSdk");
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration()));
    }
}
