package com.callalio.puzzlerpg.iab;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.callalio.puzzlerpg.GZRequestManager;
import com.callalio.puzzlerpg.Main;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * An IAB helper that also functions as a wrapper class for the
 * Google Play Billing Android library.
 */
public class GPlayIABHelper implements IABHelper, PurchasesUpdatedListener {
    // Billing response codes
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    public Inventory mInventory;
    public BillingClient mBillingClient;
    public Main mMain;
    public Context mAppContext;

    // Is debug logging enabled?
    public boolean mDebugEnabled = false;

    // Tag used in Log calls
    public String mLogTag = "GPlayIABHelper";
    // Have we been disposed of?
    public boolean mDisposed = false;
    // Are subscriptions supported?
    public boolean mSubscriptionsSupported = false;
    // Is an asynchronous operation in progress?
    // (only one at a time can be in progress)
    public boolean mAsyncInProgress = false;
    // What's the async operation running?
    public String mAsyncOperation = "";
    // Have we been set up?
    public boolean mSetupDone = false;

    public OnIABPurchaseFinishedListener mPurchaseListener;

    /*
     * Init functions
     * ---------------- */

    public GPlayIABHelper(@NonNull Main mainInstance) {
        mMain = mainInstance;
        mAppContext = mainInstance.getApplicationContext();
        logDebug("IAB helper created.");
    }

    /*
     * Billing Client Methods
     * ---------------------- */

    /**
     * Starts a billing service connection unless the client is already connected.
     * Called by `startSetup`.
     */
    private void connectToBillingService() {
        if (!mBillingClient.isReady()) {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    mSetupDone = true;
                    logDebug("IAB: onBillingSetupFinished. code: " + billingResult.getResponseCode());
                    if (billingResult.getResponseCode() == BILLING_RESPONSE_RESULT_OK) {
                        mMain.retrieveIAPInventory(false);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    logDebug("IAB: onBillingServiceDisconnected.");
                }
            });
        }
    }

    /**
     * Ends an ongoing async operation.
     * To be used with `flagStartAsync`.
     */
    private void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    /**
     * Starts an async operation & locks it.
     * As only one async operation can run at a time, we can lock it until
     * flagEndAsync is called to end it.
     *
     * @param operation - Description of opeation being performed, for logging and debugging purposes.
     * @throws IllegalStateException An async operation is already running.
     */
    private void flagStartAsync(String operation) throws IllegalStateException {
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" +
                    operation + ") because another async operation (" +
                    mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Checks that the helper is set up.
     *
     * @param operation - Description of op to mention in the error message.
     * @throws IllegalStateException Thrown if setup has not been performed.
     */
    public void checkSetupDone(String operation) throws IllegalStateException {
        if (!mSetupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /*
     * `IABHelper` implementation methods
     * ---------------------------------- */

    /**
     * Consumes multiple products successively.
     *
     * @param purchases - List of purchases to consume.
     * @param listener  - Async operation listener (invoked for each consume response or when an error occurs).
     */
    @Override
    public void consumeAsync(@NonNull final List<Purchase> purchases,
                             @Nullable final OnConsumeMultiFinishedListener listener) {
        try {
            checkNotDisposed();
            checkSetupDone("consume");
        } catch (IllegalStateException e) {
            if (listener != null) {
                listener.onConsumeMultiFinished("",
                        BillingResult.newBuilder().setResponseCode(BILLING_RESPONSE_RESULT_ERROR).build());
            }
            return;
        }

        for (Purchase purchase : purchases) {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            logDebug("consumeAsync");
            mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(@NonNull BillingResult billingResult, @Nullable String purchaseToken) {
                            logDebug("onConsumeResponse");
                            flagEndAsync();
                            if (listener != null) {
                                listener.onConsumeMultiFinished(purchaseToken, billingResult);
                            }
                        }
                    });
        }
    }

    /**
     * Disposes of whatever needed to be disposed.
     * Similar to `onDestroy`.
     */
    @Override
    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        mDisposed = true;
        mAppContext = null;
        mPurchaseListener = null;
        mBillingClient = null;
        mInventory = null;
    }

    /**
     * Toggles debug logging.
     *
     * @param enableDebugLogging - Should detailed debug logs be logged?
     */
    @Override
    public void enableDebugLogging(boolean enableDebugLogging) {
        checkNotDisposed();
        mDebugEnabled = enableDebugLogging;
    }

    /**
     * Launches the IAB purchase flow.
     *
     * @param act                 - Activity to launch from.
     * @param sku                 - SKU of the product to purchase.
     * @param requestCode         - Unused.
     * @param extraData           - Extra data to include with the purchase request.
     * @param purchaseFinListener - Listener to be invoked once the async operation is complete.
     */
    @Override
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   String extraData,
                                   OnIABPurchaseFinishedListener purchaseFinListener) {
        launchPurchaseFlow(act, sku, requestCode, purchaseFinListener, extraData);
    }

    /**
     * Launches a subscription purchase flow for a specified SKU.
     *
     * @param act                 - Activity to launch from.
     * @param sku                 - SKU of the subscription to purchase.
     * @param requestCode         - Unused.
     * @param extraData           - Extra data to include with the purchase request.
     * @param purchaseFinListener - Listener to be invoked once the async operation is complete.
     */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku,
                                               int requestCode,
                                               String extraData,
                                               OnIABPurchaseFinishedListener purchaseFinListener) {
        launchSubscriptionPurchaseFlow(act, sku, requestCode, purchaseFinListener,
                extraData);
    }

    /**
     * Called by the billing client when purchases are updated, e.g. after
     * the purchase flow.
     *
     * @param billingResult - Holds the response code and debug message.
     * @param purchases     - List of purchases.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   @Nullable List<Purchase> purchases) {
        try {
            checkNotDisposed();
            checkSetupDone("onPurchasesUpdated");
        } catch (RuntimeException e) {
            if (mPurchaseListener != null) {
                BillingResult result = BillingResult.newBuilder()
                        .setResponseCode(BILLING_RESPONSE_RESULT_ERROR)
                        .setDebugMessage(e.getMessage())
                        .build();

                mPurchaseListener.onIABPurchaseFinished(result, null);
            }
        }

        flagEndAsync();

        final int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            logDebug("Successful responseCode from purchase activity.");
            for (Purchase purchase : purchases) {
                try {
                    logDebug("verify purchase. " + purchase.getSkus().get(0));

                    IABVerificationRequestHandler handler = new IABVerificationRequestHandler(purchase,
                            this.mPurchaseListener);
                    this.verifyPurchase(purchase, handler, false);
                } catch (RuntimeException e) {
                    logError("Failed to parse purchase data.");
                    e.printStackTrace();
                    if (mPurchaseListener != null) {
                        BillingResult result = BillingResult.newBuilder()
                                .setResponseCode(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR)
                                .setDebugMessage("Failed to parse purchase data.")
                                .build();
                        mPurchaseListener.onIABPurchaseFinished(result, null);
                    }
                }
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            logDebug("Purchase canceled - Response: " + billingResult.getDebugMessage());
            if (mPurchaseListener != null) {
                mPurchaseListener.onIABPurchaseFinished(billingResult, null);
            }
        } else {
            logError("Purchase failed. Result code: " + responseCode
                    + ". Response: " + billingResult.getDebugMessage());
            if (mPurchaseListener != null) {
                mPurchaseListener.onIABPurchaseFinished(billingResult, null);
            }
        }
    }

    /**
     * Queries the available details for the specified products and
     * populates the inventory.
     * Can be used to list not-yet-owned products.
     *
     * @param moreSkus - SKUs to query details for.
     * @param listener - Listener to be invoked once the async operation is complete.
     */
    @Override
    public void queryInventoryAsync(List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        try {
            checkNotDisposed();
            checkSetupDone("queryInventory");
        } catch (RuntimeException e) {
            return;
        }

        SkuDetailsParams.Builder params =
                SkuDetailsParams.newBuilder();
        params.setSkusList(moreSkus).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(
                params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                     @Nullable List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            return;
                        }

                        if (skuDetailsList != null) {
                            Inventory inventory = new Inventory();
                            for (SkuDetails skuDetails : skuDetailsList) {
                                inventory.addSkuDetails(skuDetails);
                            }

                            mInventory = inventory;

                            if (!mDisposed && listener != null) {
                                logDebug("onQueryInventoryFinished");
                                listener.onQueryInventoryFinished(billingResult, inventory);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Queries purchases based on a given SKU type.
     *
     * @param skuType  - Google Play Billing Library item type (subscriptions
     *                 or in-app packs).
     * @param listener - Listener to be invoked once the async operation is complete.
     */
    @Override
    public void queryPurchases(String skuType, PurchasesResponseListener listener) {
        try {
            checkNotDisposed();
            checkSetupDone("queryPurchases");
        } catch (RuntimeException e) {
            return;
        }

        mBillingClient.queryPurchasesAsync(skuType, listener);
    }

    /**
     * Creates the billing client if needed and connects to the billing service.
     */
    @Override
    public void startSetup() {
        if (mBillingClient == null) {
            logDebug("Starting in-app billing setup.");
            mBillingClient = BillingClient
                    .newBuilder(mMain)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
        }

        connectToBillingService();
    }

    /**
     * Verifies each product of a purchase, either locally or through the game server.
     */
    @Override
    public void verifyPurchase(Purchase purchase, GZRequestManager.RequestHandler handler,
                               boolean consume) {
        List<String> purchaseProducts = purchase.getSkus();
        for (String product : purchaseProducts) {

            IAB.Pack pack = IAB.PACKS_BY_SKU.get(product);
            if (!pack.available) {
                JSONObject fakeResponse = null;
                JSONObject errorResponse = null;
                boolean didVerifyTransaction = false;

                try {
                    didVerifyTransaction = Security.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", purchase.getOriginalJson(), purchase.getSignature());

                    fakeResponse = new JSONObject("{ 'response': { 'code': 0, 'status': 0, 'floozBought': " + pack.flooz + " } }");
                    errorResponse = new JSONObject("{ 'code': -1, 'status': -1 }");
                } catch (Exception e) {
                    logError(e.getMessage());
                }

                if (didVerifyTransaction) {
                    logDebug("Transaction verified");
                    handler.requestDidSucceed(fakeResponse);
                } else {
                    logDebug("Transaction not verified");
                    handler.requestDidSucceed(errorResponse);
                }

                continue;
            }

              logDebug("Transaction to verify: "+purchase.toString());
              ArrayList<GZRequestManager.GZPostBodyContent> bodyContent = new ArrayList<>();

              bodyContent.add(new GZRequestManager.GZPostBodyContent("pid", mMain.getPlayerId(), false));
              bodyContent.add(new GZRequestManager.GZPostBodyContent("key", mMain.getPlayerKey(), true));
              bodyContent.add(new GZRequestManager.GZPostBodyContent("transactionId", purchase.getOrderId(), true));
              bodyContent.add(new GZRequestManager.GZPostBodyContent("product", product, true));
              bodyContent.add(new GZRequestManager.GZPostBodyContent("data", purchase.getOriginalJson(), true));
              bodyContent.add(new GZRequestManager.GZPostBodyContent("signature", purchase.getSignature(), true));
              bodyContent.add(new GZRequestManager.GZPostBodyContent("payload", purchase.getAccountIdentifiers().getObfuscatedAccountId(), true));
              bodyContent.add(new GZRequestManager.GZPostBodyContent("token", purchase.getPurchaseToken(), true));

              GZRequestManager.postToGZServer(mMain.renderer, "verifyTransaction", bodyContent, handler);
        }
    }

    /*
     * Additional methods on top of the interface implementation
     * --------------------------------- */

    /**
     * Launches the purchase flow for a product.
     *
     * @param act                 - Activity to launch the flow from.
     * @param sku                 - SKU of the product to purchase.
     * @param requestCode         - Unused.
     * @param purchaseFinListener - Listener to be invoked once the async operation is complete.
     * @param developerPayload    - Extra data to include with the purchase request.
     */
    private void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                    OnIABPurchaseFinishedListener purchaseFinListener, String developerPayload) {
        launchPurchaseFlow(act, sku, BillingClient.SkuType.INAPP, requestCode, purchaseFinListener, developerPayload);
    }

    /**
     * Launches the purchase flow for a subscription.
     *
     * @param act                 - Activity to launch the flow from.
     * @param sku                 - SKU of the product to purchase.
     * @param requestCode         - Unused.
     * @param purchaseFinListener - Listener to be invoked once the async operation is complete.
     * @param developerPayload    - Extra data to include with the purchase request.
     */
    private void launchSubscriptionPurchaseFlow(Activity act, String sku,
                                                int requestCode,
                                                OnIABPurchaseFinishedListener purchaseFinListener,
                                                String developerPayload) {
        launchPurchaseFlow(act, sku, BillingClient.SkuType.SUBS, requestCode,
                purchaseFinListener, developerPayload);
    }

    /**
     * Common purchase flow used by launchPurchaseFlow & launchSubscriptionPurchaseFlow.
     *
     * @param act                 - Activity to launch the flow from.
     * @param sku                 - SKU of the product to purchase.
     * @param itemType            - Type of the product to purchase.
     * @param requestCode         - Unused.
     * @param purchaseFinListener - Listener to be invoked once the async operation is complete.
     * @param developerPayload    - Extra data to include with the purchase request.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIABPurchaseFinishedListener purchaseFinListener, String developerPayload) {
        try {
            checkNotDisposed();
            checkSetupDone("launchPurchaseFlow");
            flagStartAsync("launchPurchaseFlow");
        } catch (IllegalStateException e) {
            if (purchaseFinListener != null) {
                BillingResult result = BillingResult.newBuilder()
                        .setResponseCode(BILLING_RESPONSE_RESULT_ERROR)
                        .setDebugMessage(e.getMessage())
                        .build();
                purchaseFinListener.onIABPurchaseFinished(result, null);
            }
            return;
        }

        mPurchaseListener = purchaseFinListener;

        if ((itemType.equals(BillingClient.SkuType.SUBS)) && !mSubscriptionsSupported) {
            BillingResult result = BillingResult.newBuilder()
                    .setResponseCode(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR)
                    .setDebugMessage("Subscriptions are not available.")
                    .build();
            flagEndAsync();
            if (purchaseFinListener != null) {
                purchaseFinListener.onIABPurchaseFinished(result, null);
            }

            return;
        }

        try {
            logDebug("launchPurchaseFlow for " + sku + ", item type: " + itemType);
            SkuDetails productDetails = mInventory.getSkuDetails(sku);
            if (productDetails != null) {
                BillingFlowParams purchaseParams =
                        BillingFlowParams.newBuilder()
                                .setSkuDetails(productDetails)
                                .setObfuscatedAccountId(developerPayload)
                                .build();

                mBillingClient.launchBillingFlow(mMain, purchaseParams);
                flagEndAsync();
            } else {
                flagEndAsync();
                purchaseFinListener.onIABPurchaseFinished(BillingResult.newBuilder()
                        .setResponseCode(BILLING_RESPONSE_RESULT_ERROR)
                        .setDebugMessage("No inventory Sku")
                        .build(), null);
            }
        } catch (IllegalStateException e) {
            logError("IllegalStateException while launching purchase flow for sku " + sku);
            e.printStackTrace();
            flagEndAsync();
            if (purchaseFinListener != null) {
                purchaseFinListener.onIABPurchaseFinished(BillingResult.newBuilder()
                        .setResponseCode(BILLING_RESPONSE_RESULT_ERROR)
                        .setDebugMessage("llegal StateException while launching purchase flow for sk")
                        .build(), null);
            }
        }
    }

    /**
     * Assert that the object is not disposed.
     *
     * @throws IllegalStateException GPlayIABHelper was disposed of.
     */
    private void checkNotDisposed() throws IllegalStateException {
        if (mDisposed) {
            throw new IllegalStateException("GPlayIABHelper was disposed of, so it cannot be used.");
        }
    }

    /**
     * Logs a message if debug logging is enabled.
     *
     * @param message - Message to log.
     */
    private void logDebug(String message) {
        if (mDebugEnabled) {
            Log.d(mLogTag, message);
        }
    }

    /**
     * Always logs an error with a specified message.
     *
     * @param message - Message to log.
     */
    private void logError(String message) {
        Log.e(mLogTag, "In-app billing error: " + message);
    }

    /**
     * Always logs a warning with a specified message.
     *
     * @param message - Message to log.
     */
    private void logWarn(String message) {
        Log.w(mLogTag, "In-app billing warning: " + message);
    }
}
