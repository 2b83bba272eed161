/* Stand-in for the startup.StartupSettings of a bundled third-party SDK: setEnabled is logged. */
package startup;

import android.util.Log;

public class StartupSettings {
    public static void setEnabled(boolean enabled) {
        Log.i("StartupSettings", "setEnabled " + enabled);
    }
}
