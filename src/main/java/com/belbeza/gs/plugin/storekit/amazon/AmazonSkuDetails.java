/*
 * Product listing details built from Amazon product data in onProductDataResponse. The currency
 * code is derived from the marketplace treated as a country code. Price text parsing, symbol and
 * value are delegated to Price. Amazon product types are translated to the plugin's storekit
 * types.
 */
package com.belbeza.gs.plugin.storekit.amazon;

import com.amazon.device.iap.model.ProductType;
import com.belbeza.gs.plugin.storekit.billing.ISkuDetails;
import com.belbeza.gs.plugin.storekit.billing.Price;
import com.belbeza.gs.plugin.storekit.models.StorekitProduct;

import java.util.Currency;
import java.util.Locale;

public class AmazonSkuDetails implements ISkuDetails {
  public String productId;
  public String title;
  public String description;
  public String currency;
  public Price price;
  public ProductType productType;
  private String userId;

  public AmazonSkuDetails(String productId, String title, String description, String marketPlaceId, String userId, String price, ProductType productType) {
    this.price = new Price(price);
    this.productId = productId;
    this.title = title;
    this.description = description;
    // For example, marketplace "US" gives Locale("", "US") and the code "USD"; a country Currency
    // cannot resolve throws, which onProductDataResponse catches and reports as initialize failure
    // 112.
    this.currency = Currency.getInstance(new Locale("", marketPlaceId)).getCurrencyCode();
    this.productType = productType;
    this.userId = userId;
  }

  public String getProductId()
  {
    return productId;
  }

  @Override public String getTitle() {
    return title;
  }

  @Override public String getDescription() {
    return description;
  }

  @Override public String getCurrency() {
    return currency;
  }

  @Override public String getCurrencySymbol() {
    return price.getSymbol();
  }

  @Override public String getPrice() {
    return price.toString();
  }

  @Override public String getPriceValue()
  {
    return price.getValue();
  }

  public String getUserId() { return userId; }

  @Override public StorekitProduct.StorekitProductType getProductType() {
    // Entitled maps to NonConsumable, consumable to Consumable and subscription to Subscription;
    // any other type throws IllegalArgumentException.
    switch(productType) {
      case ENTITLED: return StorekitProduct.StorekitProductType.NonConsumable;
      case CONSUMABLE: return StorekitProduct.StorekitProductType.Consumable;
      case SUBSCRIPTION: return StorekitProduct.StorekitProductType.Subscription;
    }
    throw new IllegalArgumentException("Illegal product type: " + productType.name());
  }
}
