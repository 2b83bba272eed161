package com.callalio.puzzlerpg.iab;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A local cache of purchases and available products.
 * It maintains two maps:
 * <ol>
 *   <li>SKU details: these are product details (e.g. title and description).</li>
 *   <li>Purchases: these specify a purchased product and the purchase details.</li>
 * </ol>
 */
public class Inventory {
    public Map<String, Purchase> purchaseMap;
    public Map<String, SkuDetails> skuDetailsMap;

    public Inventory() {
        this.skuDetailsMap = new HashMap<>();
        this.purchaseMap = new HashMap<>();
    }

    /**
     * Registers a purchase under each of its SKUs.
     *
     * @param purchase - Purchase to add to the inventory.
     */
    public void addPurchase(@NonNull Purchase purchase) {
        for (String sku : purchase.getSkus()) {
            purchaseMap.put(sku, purchase);
        }
    }
    /**
     * Populates the inventory.
     * Called by `GPlayIABHelper` when a call to `queryInventoryAsync` completes.
     *
     * @param skuDetails - SKU details/metadata to add to the inventory.
     */
    public void addSkuDetails(@NonNull SkuDetails skuDetails) {
        skuDetailsMap.put(skuDetails.getSku(), skuDetails);
    }

    /**
     * Removes the purchase registered for a SKU, if any.
     *
     * @param sku - SKU to remove from the inventory.
     */
    public void erasePurchase(@NonNull String sku) {
        if (purchaseMap.containsKey(sku)) {
            purchaseMap.remove(sku);
        }
    }
    /**
     * Returns the list of all SKUs that have locally registered purchases.
     *
     * @return List<String> - Owned SKUs list.
     */
    @NonNull
    public List<String> getAllOwnedSkus() {
        return new ArrayList<>(purchaseMap.keySet());
    }

    /**
     * Returns the list of all locally registered purchases.
     *
     * @return List<Purchase> - Purchases list.
     */
    @NonNull
    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchaseMap.values());
    }

    /**
     * Returns the list of all SKU details for all locally registered SKUs.
     *
     * @return List<SkuDetails> - Product details list.
     */
    @NonNull
    public List<SkuDetails> getAllSKUDetails() {
        return new ArrayList<>(skuDetailsMap.values());
    }
    /**
     * The purchase associated with the specified SKU.
     *
     * @param sku - SKU to get details for.
     * @return Purchase|null - Purchase details (if found, null if not).
     */
    @Nullable
    public Purchase getPurchase(@NonNull String sku) {
        return purchaseMap.get(sku);
    }

    /**
     * Returns the details for a given SKU.
     *
     * @param sku - SKU to get details for.
     * @return SkuDetails|null - SKU details (if found, null if not).
     */
    @Nullable
    public SkuDetails getSkuDetails(@NonNull String sku) {
        return skuDetailsMap.get(sku);
    }

    /**
     * Checks if any details are registered for a given SKU.
     *
     * @param sku - SKU to check details for.
     * @return bool - If [sku] has details for it.
     */
    public boolean hasDetails(@NonNull String sku) {
        return skuDetailsMap.containsKey(sku);
    }

    /**
     * Checks if a given SKU has purchases.
     *
     * @param sku - SKU to check purchases for.
     * @return bool - If [sku] has purchases.
     */
    public boolean hasPurchase(@NonNull String sku) {
        return purchaseMap.containsKey(sku);
    }
    @Override
    public String toString() {
        return String.format("Inventory : products: %s\npurchases: %s", skuDetailsMap.toString(), purchaseMap.toString());
    }
}
