/*
 * Stand-in for Amazon's IAP SDK (a billing service that no registry here serves; not rebuilt):
 * the answer to getPurchaseUpdates.
 */
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus requestStatus;
    private final List<Receipt> receipts;

    public PurchaseUpdatesResponse(RequestStatus requestStatus, List<Receipt> receipts) {
        this.requestStatus = requestStatus;
        this.receipts = receipts;
    }

    public RequestStatus getRequestStatus() { return requestStatus; }
    public List<Receipt> getReceipts() { return receipts; }
}
