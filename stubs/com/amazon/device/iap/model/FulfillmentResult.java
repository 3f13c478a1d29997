/*
 * Stand-in for Amazon's IAP SDK (a billing service that no registry here serves; not rebuilt):
 * fulfillment outcomes.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult { FULFILLED }
