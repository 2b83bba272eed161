/* Stand-in for Adjust's AdjustConfig: keeps the token and environment; no attribution ever arrives. */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_PRODUCTION = "production";
    final String appToken;
    final String environment;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel level) {
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
    }
}
