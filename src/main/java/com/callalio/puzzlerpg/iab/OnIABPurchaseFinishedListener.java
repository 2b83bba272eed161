package com.callalio.puzzlerpg.iab;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

/**
 * Callback for when a purchase is finished.
 */
public interface OnIABPurchaseFinishedListener {
    void onIABPurchaseFinished(BillingResult result, Purchase info);
}
