/*
 * Splits a formatted price string into a numeric part and a symbol part, keeping the original for
 * toString.
 */
package com.belbeza.gs.plugin.storekit.billing;

public class Price {

    private final String priceString;
    private final String value;
    private final String symbol;

    public Price(String priceString) {
        this.priceString = priceString;
        // Keeps only digits, commas and dots, so "$1,299.00" yields "1,299.00" here and "$" below.
        value = priceString.replaceAll("[^0-9,.]+","").trim();
        symbol = priceString.replaceAll("[0-9,.]+","").trim();
    }

    public String getValue() {
        return value;
    }

    public String getSymbol() {
        return symbol;
    }

    public String toString() {
        return priceString;
    }
}
