package com.callalio.puzzlerpg.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A modal spinner with a message over the activity given to init. Nothing hides it: it goes when
 * the user cancels it (only possible when a cancel listener was given) or with its activity.
 */
public class BusyIndicator {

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
                dialog = ProgressDialog.show(activity, null, message, true, listener != null, listener);
            }
        });
    }
}
