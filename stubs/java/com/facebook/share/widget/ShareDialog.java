/* Stand-in for the Facebook SDK's ShareDialog: no share dialog can show here. */
package com.facebook.share.widget;

public class ShareDialog {
    public static boolean canShow(Class<?> contentType) {
        return false;
    }
}
