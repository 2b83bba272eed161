/* Stand-in for the Facebook SDK's CallbackManagerImpl: keeps one callback per request code, so a callback
   registered under a code already taken replaces the one before it. No activity result is ever pending
   here: the stand-in dialogs answer the callback registered under their code themselves. */
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

public class CallbackManagerImpl implements CallbackManager {
    private final Map<Integer, Object> callbacks = new HashMap<>();

    public void registerCallback(int requestCode, Object callback) {
        callbacks.put(requestCode, callback);
    }

    public Object getCallback(int requestCode) {
        return callbacks.get(requestCode);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
