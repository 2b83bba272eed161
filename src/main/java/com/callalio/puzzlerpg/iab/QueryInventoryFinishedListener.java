package com.callalio.puzzlerpg.iab;

import com.android.billingclient.api.BillingResult;

/**
 * Callback for when an inventory query is finished.
 */
public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(BillingResult result, Inventory inventory);
}
