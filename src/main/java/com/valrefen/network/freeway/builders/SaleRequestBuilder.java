/*
 * Builds a sale request, which carries a capture service from construction onward. authRequest
 * adds the auth service, and the other methods add the order data: reference code, line items,
 * invoice header, totals and DCC. The shared config, URL and request id come from
 * SubmitServiceBuilder.
 */
package com.valrefen.network.freeway.builders;

import com.valrefen.network.freeway.models.AuthRequestData;
import com.valrefen.network.freeway.models.CaptureRequestData;
import com.valrefen.network.freeway.models.DeviceTransactionProperties;
import com.valrefen.network.freeway.models.InvoiceHeader;
import com.valrefen.network.freeway.models.LineItem;
import com.valrefen.network.freeway.models.PurchaseTotals;

import java.util.List;

/**
 * A sale: an authorisation captured at once.
 */
public class SaleRequestBuilder extends SubmitServiceBuilder<SaleRequestBuilder> {
    /**
     * A capture service with run set to true is added at construction, so every sale request has
     * one even if authRequest is never called.
     */
    public SaleRequestBuilder() {
        requestBuilder.ccCaptureService(CaptureRequestData.builder().build());
    }

    public SaleRequestBuilder authRequest(final AuthRequestData authRequest) {
        requestBuilder.ccAuthService(authRequest);
        return this;
    }

    public SaleRequestBuilder merchantReferenceCode(final String merchantReferenceCode) {
        requestBuilder.merchantReferenceCode(merchantReferenceCode);
        return this;
    }

    public SaleRequestBuilder items(final List<LineItem> items) {
        requestBuilder.items(items);
        return this;
    }

    /** Lets the device offer dynamic currency conversion. */
    public SaleRequestBuilder useDcc() {
        // Replaces any device properties set earlier with a fresh object that has only enableDcc
        // set.
        requestBuilder.deviceTransactionProperties(DeviceTransactionProperties.builder().enableDcc(true).build());
        return this;
    }

    public SaleRequestBuilder invoiceHeader(final InvoiceHeader invoiceHeader) {
        requestBuilder.invoiceHeader(invoiceHeader);
        return this;
    }

    public SaleRequestBuilder purchaseTotals(final PurchaseTotals purchaseTotals) {
        requestBuilder.purchaseTotals(purchaseTotals);
        return this;
    }
}
