/*
 * Stand-in for Amazon's IAP SDK (a billing service that no registry here serves; not rebuilt):
 * the store behind PurchasingService: one user in one marketplace, a catalogue that
 * whoever plays the store fills, and a ledger of receipts. It answers unpaid: a purchase fails and
 * nothing is bought.
 */
package com.amazon.device.iap;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StandInAppstore {
    public static StandInAppstore current = new StandInAppstore();

    private final UserData user = new UserData(UUID.randomUUID().toString(), "US");
    private final Map<String, Product> catalogue = new HashMap<>();
    private final Map<String, Receipt> ledger = new HashMap<>();

    /** Whether the user pays for a purchase: never, for this stand-in. */
    protected boolean isPaid() {
        return false;
    }

    public synchronized void addProduct(String sku, ProductType type, String title, String price) {
        catalogue.put(sku, new Product(sku, type, title, title, price));
    }

    synchronized UserDataResponse userData() {
        return new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, user);
    }

    synchronized ProductDataResponse productData(Set<String> skus) {
        Map<String, Product> found = new HashMap<>();
        Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) found.put(sku, catalogue.get(sku));
            else unavailable.add(sku);
        }
        return new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, found, unavailable);
    }

    synchronized PurchaseUpdatesResponse purchaseUpdates() {
        return new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<>(ledger.values()));
    }

    synchronized PurchaseResponse purchase(String sku) {
        Product product = catalogue.get(sku);
        Receipt pending = new Receipt(UUID.randomUUID().toString(), sku, product == null ? null : product.getProductType(), new Date());
        if (product == null) return new PurchaseResponse(PurchaseResponse.RequestStatus.INVALID_SKU, pending);
        for (Receipt owned : ledger.values()) {
            if (owned.getSku().equals(sku) && product.getProductType() != ProductType.CONSUMABLE) {
                return new PurchaseResponse(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, pending);
            }
        }
        if (!isPaid()) return new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, pending);
        ledger.put(pending.getReceiptId(), pending);
        return new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, pending);
    }

    /** A fulfilled consumable leaves the ledger; other receipts stay owned. */
    synchronized void fulfill(String receiptId) {
        Receipt receipt = ledger.get(receiptId);
        if (receipt != null && receipt.getProductType() == ProductType.CONSUMABLE) ledger.remove(receiptId);
    }
}
