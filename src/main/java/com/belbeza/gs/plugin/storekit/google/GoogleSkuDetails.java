/*
 * Builds an immutable product description from one Google SKU details JSON object, reading every
 * field in the constructor and exposing them through ISkuDetails. The display price string goes
 * into a Price object, which backs the currency-symbol, price-text and price-value getters. Micro
 * amounts are converted into decimal fields. The subscription and introductory-price flags depend
 * on whether their period strings are empty.
 */
package com.belbeza.gs.plugin.storekit.google;

import android.text.TextUtils;

import com.belbeza.gs.plugin.storekit.billing.ISkuDetails;
import com.belbeza.gs.plugin.storekit.billing.Price;
import com.belbeza.gs.plugin.storekit.models.StorekitProduct;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSkuDetails implements ISkuDetails {
    public final String productId;
    public final String title;
    public final String description;
    public final String currency;
    public final String subscriptionPeriod;
    public final String subscriptionFreeTrialPeriod;
    public final boolean isSubscription;
    public final boolean haveTrialPeriod;

    // Introductory period
    public final double introductoryPriceValue;
    public final long introductoryPriceLong;
    public final String introductoryPriceText;
    public final String introductoryPricePeriod;
    public final boolean haveIntroductoryPeriod;
    public final int introductoryPriceCycles;

    public final Price price;
    public final double priceValue;
    public final long priceLong;

    public GoogleSkuDetails(final JSONObject o) throws JSONException {
        // Any type other than "subs", compared without regard to case, is treated as a one-time
        // product.
        String type = o.optString("type");
        if (type == null) {
            type = "inapp";
        }

        this.productId = o.optString("productId");
        this.title = o.optString("title");
        this.description = o.optString("description");
        this.isSubscription = type.equalsIgnoreCase("subs");
        this.currency = o.optString("price_currency_code");
        this.price = new Price(o.optString("price"));
        this.priceLong = o.optLong("price_amount_micros");
        // Converts micros to units; a missing amount gives 0.0.
        this.priceValue = priceLong / 1E6;

        // Subscription
        this.subscriptionPeriod = o.optString("subscriptionPeriod");
        this.subscriptionFreeTrialPeriod = o.optString("freeTrialPeriod");
        // A trial exists only when the freeTrialPeriod string is non-empty; a missing key gives an
        // empty string and so no trial.
        this.haveTrialPeriod = !TextUtils.isEmpty(this.subscriptionFreeTrialPeriod);

        // Introductory price
        this.introductoryPriceLong = o.optLong("introductoryPriceAmountMicros");
        this.introductoryPriceValue = introductoryPriceLong / 1E6;
        this.introductoryPriceText = o.optString("introductoryPrice");
        this.introductoryPricePeriod = o.optString("introductoryPricePeriod");
        // The period string, not the amount, marks introductory pricing, so a zero-amount
        // introductory period still sets the flag.
        this.haveIntroductoryPeriod = !TextUtils.isEmpty(this.introductoryPricePeriod);
        this.introductoryPriceCycles = o.optInt("introductoryPriceCycles");
    }

    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public String getCurrencySymbol() { return price.getSymbol(); }

    @Override
    public String getPrice() {
        return price.toString();
    }

    /**
     * Comes from the Price object built from the display string, not from priceValue or priceLong.
     */
    @Override
    public String getPriceValue() { return price.getValue(); }

    @Override
    public String getUserId() {
        // Always null, because no user is read from the SKU JSON.
        return null;
    }

    @Override
    public StorekitProduct.StorekitProductType getProductType() {
        // Has only two outcomes: subscriptions map to Subscription and every other SKU maps to
        // Consumable, never to NonConsumable.
        return (this.isSubscription ?
                StorekitProduct.StorekitProductType.Subscription :
                StorekitProduct.StorekitProductType.Consumable);
    }
}
