/* Stand-in for the Facebook SDK's CallbackManager: the stand-in login and dialogs answer their callbacks
   themselves, so no activity result is ever pending here; dialogs keep their callbacks in it by request code. */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new com.facebook.internal.CallbackManagerImpl();
        }
    }
}
