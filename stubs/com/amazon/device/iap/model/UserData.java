/*
 * Stand-in for Amazon's IAP SDK (a billing service that no registry here serves; not rebuilt):
 * the store's user and marketplace.
 */
package com.amazon.device.iap.model;

public final class UserData {
    private final String userId, marketplace;

    public UserData(String userId, String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }

    public String getUserId() { return userId; }
    public String getMarketplace() { return marketplace; }
}
