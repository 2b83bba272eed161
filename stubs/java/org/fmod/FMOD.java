/* Stand-in for the FMOD sound engine's Java side (org.fmod.FMOD): init and close are logged. */
package org.fmod;

import android.content.Context;
import android.util.Log;

public class FMOD {
    public static void init(Context context) {
        Log.i("FMOD", "init");
    }

    public static void close() {
        Log.i("FMOD", "close");
    }
}
