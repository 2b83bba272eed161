/* Stand-in for Firebase's FirebaseApp: initializeApp is logged. */
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    public static void initializeApp(Context context) {
        Log.i("FirebaseApp", "initializeApp");
    }
}
