/* Stand-in for the Facebook SDK's AccessTokenTracker: while tracking, hears the changes made through
   AccessToken.setCurrentAccessToken. */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
    static final List<AccessTokenTracker> tracking = new ArrayList<>();

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        tracking.add(this);
    }

    public void stopTracking() {
        tracking.remove(this);
    }
}
