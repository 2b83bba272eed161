/* Stand-in for Zendesk's PushRegistrationProvider: registration succeeds with the identifier, on the main looper. */
package zendesk.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zendesk.service.ZendeskCallback;

public class PushRegistrationProvider {
    public void registerWithDeviceIdentifier(String identifier, ZendeskCallback<String> callback) {
        Log.i("ZendeskSdk", "registerWithDeviceIdentifier " + identifier);
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(identifier));
    }
}
