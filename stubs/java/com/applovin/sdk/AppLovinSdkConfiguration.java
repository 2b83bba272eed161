/* Stand-in for AppLovin's AppLovinSdkConfiguration: carries nothing. */
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
