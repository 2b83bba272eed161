/* Stand-in for the Facebook SDK's ProfileTracker: while tracking, hears the changes made through
   Profile.setCurrentProfile. */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class ProfileTracker {
    static final List<ProfileTracker> tracking = new ArrayList<>();

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        tracking.add(this);
    }

    public void stopTracking() {
        tracking.remove(this);
    }
}
