/* Stand-in for the Facebook SDK's AccessToken: there is no current token until a test sets one, and a
   refresh changes nothing (no service answers here). */
package com.facebook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {
    private static AccessToken current;
    private final String token;
    private final Set<String> permissions;
    private final Date expires;

    public AccessToken(String token, Collection<String> permissions, Date expires) {
        this.token = token;
        this.permissions = new HashSet<>(permissions);
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    // Also the test setter; tracking AccessTokenTrackers hear each change.
    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = current;
        current = token;
        if (old != token) {
            for (AccessTokenTracker t : new ArrayList<>(AccessTokenTracker.tracking)) t.onCurrentAccessTokenChanged(old, token);
        }
    }

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }

    public static void refreshCurrentAccessTokenAsync(AccessTokenRefreshCallback callback) {
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
