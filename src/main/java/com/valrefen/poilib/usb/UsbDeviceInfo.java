/*
 * Holds a vendor and product id as an immutable pair with value equality, so two instances with
 * the same ids are equal and hash alike and can serve as map or set keys.
 */
package com.valrefen.poilib.usb;

/**
 * A USB vendor and product id pair.
 */
public final class UsbDeviceInfo {
    private final int vendorId;
    private final int productId;

    public UsbDeviceInfo(final int vendorId, final int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getProductId() {
        return productId;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof UsbDeviceInfo
                && ((UsbDeviceInfo) other).vendorId == vendorId
                && ((UsbDeviceInfo) other).productId == productId;
    }

    @Override
    public int hashCode() {
        // Vendor 1 and product 2 give 31 * 1 + 2 = 33.
        return 31 * vendorId + productId;
    }

    @Override
    public String toString() {
        // Prints each id as at least four upper-case hex digits, e.g. 0x0801 and 0x0002 give
        // "0801:0002".
        return String.format("%04X:%04X", vendorId, productId);
    }
}
