/* Stand-in for the Facebook SDK's ShareDialog: no dialog can show here, so each show logs its content under
   "ShareDialog"; nothing is posted. */
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public static void show(Activity activity, ShareLinkContent content) {
        Log.i("ShareDialog", "show " + content);
    }
}
