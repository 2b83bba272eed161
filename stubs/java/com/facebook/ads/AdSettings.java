/* Stand-in for the Facebook Audience Network's AdSettings: logs the data processing options it is given. */
package com.facebook.ads;

import android.util.Log;

import java.util.Arrays;

public class AdSettings {
    public static void setDataProcessingOptions(String[] dataProcessingOptions) {
        Log.i("AdSettings", "setDataProcessingOptions " + Arrays.toString(dataProcessingOptions));
    }
}
