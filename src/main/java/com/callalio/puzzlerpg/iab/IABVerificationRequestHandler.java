/*
 * Turns the outcome of a purchase verification request into one call on the stored purchase
 * listener. GPlayIABHelper creates one per purchase in onPurchasesUpdated and passes it to
 * verifyPurchase. verifyPurchase either posts to the game server or calls requestDidSucceed
 * directly with a reply it builds locally. A reply counts as success only when it holds a response
 * object whose code and status are both 0, and every other outcome is reported as a developer
 * error. Nothing is reported when listener is null.
 */
package com.callalio.puzzlerpg.iab;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.callalio.puzzlerpg.GZRequestManager;

import org.json.JSONException;
import org.json.JSONObject;

public class IABVerificationRequestHandler implements GZRequestManager.RequestHandler {
    public OnIABPurchaseFinishedListener listener;
    public Purchase purchase;

    public IABVerificationRequestHandler(Purchase _purchase, OnIABPurchaseFinishedListener _listener)
    {
        listener = _listener;
        purchase = _purchase;
    }

    /**
     * Transport failure: unlike the other failure branches, the purchase is not passed on, so the
     * listener gets null as its info.
     */
    @Override
    public void requestDidFail(String path, byte[] data) {
        if (listener != null)
        {
            BillingResult result = BillingResult.newBuilder()
                    .setResponseCode(GPlayIABHelper.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR)
                    .setDebugMessage("Signature verification request did fail")
                    .build();
            listener.onIABPurchaseFinished(result, null);
        }
    }

    @Override
    public void requestDidSucceed(JSONObject object) {
        try {
            // A reply without the response wrapper throws here and lands in the catch below. The
            // local error reply is one such case, since it holds code and status at the top level.
            JSONObject resp = object.getJSONObject("response");
            int code = resp.getInt("code");
            int status = resp.getInt("status");

            if (code == 0 && status == 0)
            {
                if (listener != null)
                {
                    BillingResult result = BillingResult.newBuilder()
                            .setResponseCode(GPlayIABHelper.BILLING_RESPONSE_RESULT_OK)
                            .setDebugMessage("Success")
                            .build();
                    listener.onIABPurchaseFinished(result, purchase);
                }
            }
            else
            {
                if (listener != null)
                {
                    BillingResult result = BillingResult.newBuilder()
                            .setResponseCode(GPlayIABHelper.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR)
                            .setDebugMessage("Wrong code or status")
                            .build();
                    listener.onIABPurchaseFinished(result, purchase);
                }
            }
        } catch (JSONException e) {
            if (listener != null)
            {
                BillingResult result = BillingResult.newBuilder()
                        .setResponseCode(GPlayIABHelper.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR)
                        .setDebugMessage(e.getMessage())
                        .build();
                listener.onIABPurchaseFinished(result, purchase);
            }
        }
    }
}
