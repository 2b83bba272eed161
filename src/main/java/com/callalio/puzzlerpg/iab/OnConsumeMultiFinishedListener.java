package com.callalio.puzzlerpg.iab;

import com.android.billingclient.api.BillingResult;

/**
 * Callback for when a multiple-product consumption request is finished.
 */
public interface OnConsumeMultiFinishedListener {
    /**
     * Called to notify that a consumption request has finished.
     *
     * @param purchaseDataToken - Purchase token of the consumed purchase.
     * @param billingResult     Result of the consumption operation.
     */
    void onConsumeMultiFinished(String purchaseDataToken, BillingResult billingResult);
}
