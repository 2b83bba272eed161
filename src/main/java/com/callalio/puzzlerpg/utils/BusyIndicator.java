package com.callalio.puzzlerpg.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.callalio.puzzlerpg.GZRequestManager;

/**
 * A modal spinner with a message over the activity given to init. It stays while
 * GZRequestManager.transactionActive is set, checked on the UI thread every POLL_MS, and goes once
 * the flag is cleared; the user can cancel it only when a cancel listener was given.
 */
public class BusyIndicator {

    private static final long POLL_MS = 100;

    private static Activity activity;
    private static ProgressDialog dialog;

    public static void init(Context context) {
        activity = (Activity) context;
    }

    /**
     * Shows the indicator on the UI thread, replacing one already shown.
     */
    public static void show(final String message, final DialogInterface.OnCancelListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                }
                final ProgressDialog shown = ProgressDialog.show(activity, null, message, true, listener != null, listener);
                dialog = shown;
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != shown) {
                            return;
                        }
                        if (GZRequestManager.transactionActive) {
                            handler.postDelayed(this, POLL_MS);
                        } else {
                            shown.dismiss();
                            dialog = null;
                        }
                    }
                });
            }
        });
    }
}
