/* Stand-in for the Facebook SDK's GameRequestDialog: no dialog can show here, so each show logs its content under
   "GameRequestDialog" and reports onCancel (posted to the main looper) to the callback registered under its
   request code, or onSuccess with the result a test has set. */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.model.GameRequestContent;

import java.util.List;

public class GameRequestDialog {
    private static final int DEFAULT_REQUEST_CODE = 0xface;
    private static Result testResult;
    private CallbackManagerImpl callbackManager;
    private int requestCode = DEFAULT_REQUEST_CODE;

    public static class Result {
        private final List<String> recipients;

        public Result(List<String> recipients) {
            this.recipients = recipients;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }

    public GameRequestDialog(Activity activity) {
    }

    // Test setter: the result every shown dialog then reports (null: cancel again).
    public static void setResult(Result result) {
        testResult = result;
    }

    public static boolean canShow() {
        return true;
    }

    // Shown without a callback: nothing is reported.
    public static void show(Activity activity, GameRequestContent content) {
        Log.i("GameRequestDialog", "show " + content);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        registerCallback(callbackManager, callback, DEFAULT_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback, int requestCode) {
        this.callbackManager = (CallbackManagerImpl) callbackManager;
        this.requestCode = requestCode;
        this.callbackManager.registerCallback(requestCode, callback);
    }

    public boolean canShow(GameRequestContent content) {
        return true;
    }

    public void show(GameRequestContent content) {
        Log.i("GameRequestDialog", "show " + content);
        Result result = testResult;
        @SuppressWarnings("unchecked")
        FacebookCallback<Result> c = callbackManager == null ? null : (FacebookCallback<Result>) callbackManager.getCallback(requestCode);
        if (c != null) new Handler(Looper.getMainLooper()).post(() -> {
            if (result == null) c.onCancel(); else c.onSuccess(result);
        });
    }
}
