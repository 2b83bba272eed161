/* Stand-in for the sdk.SdkClient of a bundled third-party SDK: start is logged. */
package sdk;

import android.content.Context;
import android.util.Log;

public class SdkClient {
    public static SdkClient getInstance(Context context, String apiKey) {
        return new SdkClient();
    }

    public void start() {
        Log.i("SdkClient", "start");
    }
}
