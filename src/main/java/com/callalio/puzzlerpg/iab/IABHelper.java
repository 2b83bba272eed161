package com.callalio.puzzlerpg.iab;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.callalio.puzzlerpg.GZRequestManager;

import java.util.List;

/**
 * The IAB helper is used according the following flow:
 * <pre>
 * <ol>
 *   <li>Start setup via `startSetup()`.</li>
 *   <li>Calls to `queryInventoryAsync` through a `QueryInventoryFinishedListener` can be done to
 *   get more details about the in-app products you're selling.</li>
 *   <li>Calls to `launchPurchaseFlow` help make purchases.</li>
 *   <li>Once the helper is no longer needed, call `dispose()` to clean it up and prevent leaks.</li>
 * </ol>
 * </pre>
 */
public interface IABHelper {

    /**
     * Consumes multiple products successively.
     *
     * @param purchases - List of purchases to consume.
     * @param listener  - Async operation listener (invoked for each consume response or when an error occurs).
     */
    void consumeAsync(@NonNull final List<Purchase> purchases,
                      @Nullable final OnConsumeMultiFinishedListener listener);

    /**
     * Disposes of whatever needed to be disposed.
     * Similar to `onDestroy`.
     */
    void dispose();

    /**
     * Toggles debug logging.
     *
     * @param enableDebugLogging - Should detailed debug logs be logged?
     */
    void enableDebugLogging(boolean enableDebugLogging);

    /**
     * Launches the IAB purchase flow.
     *
     * @param act                 - Activity to launch from.
     * @param sku                 - SKU of the product to purchase.
     * @param requestCode         - Unused.
     * @param extraData           - Extra data to include with the purchase request.
     * @param purchaseFinListener - Listener to be invoked once the async operation is complete.
     */
    void launchPurchaseFlow(Activity act, String sku, int requestCode,
                            String extraData,
                            OnIABPurchaseFinishedListener purchaseFinListener);

    /**
     * Queries the available details for the specified products and
     * populates the inventory.
     *
     * @param moreSkus - SKUs to query details for.
     * @param listener - Listener to be invoked once the async operation is complete.
     */
    void queryInventoryAsync(List<String> moreSkus, final QueryInventoryFinishedListener listener);

    /**
     * Queries purchases based on a given SKU type.
     *
     * @param skuType  - Google Play Billing Library item type (subscriptions
     *                 or in-app packs).
     * @param listener - Listener to be invoked once the async operation is complete.
     */
    void queryPurchases(String skuType, PurchasesResponseListener listener);

    /**
     * Performs setup for in-app billing.
     */
    void startSetup();

    /**
     * Verifies the products of a purchase.
     */
    void verifyPurchase(@NonNull Purchase purchase, GZRequestManager.RequestHandler handler, boolean isOldIAP);
}
