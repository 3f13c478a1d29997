/*
 * Flattens an ISkuDetails into public fields for JSON serialization through JSONSerializable, and
 * can attach the StorekitReceipt of a purchase. The constructor that takes only a product id
 * leaves every other field null.
 */
package com.belbeza.gs.plugin.storekit.models;

import com.google.gson.annotations.SerializedName;
import com.belbeza.gs.plugin.core.json.JSONSerializable;
import com.belbeza.gs.plugin.storekit.billing.ISkuDetails;

public class StorekitProduct extends JSONSerializable {

    public StorekitProduct(ISkuDetails details) {
        Title = details.getTitle();
        Description = details.getDescription();
        Currency = details.getCurrency();
        CurrencySymbol = details.getCurrencySymbol();
        // Drops the last character of the currency code, so "USD" gives "US"; an empty code makes
        // substring throw StringIndexOutOfBoundsException.
        Country = Currency.substring(0, Currency.length() - 1);
        Price = details.getPrice();
        PriceValue = details.getPriceValue();
        ProductId = details.getProductId();
        Type = details.getProductType();
        // Takes whatever the details return, which is always null for GoogleSkuDetails.
        UserId = details.getUserId();
    }

    public StorekitProduct(ISkuDetails details, StorekitReceipt receipt) {
        this(details);
        Receipt = receipt;
    }

    public StorekitProduct(String productId) {
        this.ProductId = productId;
    }

    public enum StorekitProductType {
        /**
         * Gson writes these constants as the strings "0", "1" and "2", which match getValue.
         */
        @SerializedName("0") Consumable(0),
        @SerializedName("1") NonConsumable(1),
        @SerializedName("2") Subscription(2);

        private final int value;

        public int getValue() {
            return value;
        }

        StorekitProductType(int value) {
            this.value = value;
        }
    }

    public String Title;
    public String Description;
    public String Currency;
    public String CurrencySymbol;
    public String Country;
    public String Price; // displayed price
    public String PriceValue;
    public String ProductId;
    public StorekitProductType Type;
    public String UserId;
    /**
     * Null unless the two-argument constructor was used.
     */
    public StorekitReceipt Receipt;
}
