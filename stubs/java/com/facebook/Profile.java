/* Stand-in for the Facebook SDK's Profile: there is no current profile until a test sets one. */
package com.facebook;

import java.util.ArrayList;

public class Profile {
    private static Profile current;
    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    // Also the test setter; tracking ProfileTrackers hear each change.
    public static void setCurrentProfile(Profile profile) {
        Profile old = current;
        current = profile;
        if (old != profile) {
            for (ProfileTracker t : new ArrayList<>(ProfileTracker.tracking)) t.onCurrentProfileChanged(old, profile);
        }
    }

    @Override
    public String toString() {
        return "Profile(" + id + ", " + name + ")";
    }
}
