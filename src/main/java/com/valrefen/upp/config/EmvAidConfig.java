package com.valrefen.upp.config;

import com.valrefen.poilib.chip.Aid;

/**
 * One EMV AID setting as the device holds it: the AID in hex, then ';' and one flag character
 * each ('1' is on) for QuickChip, contact PIN bypass, contactless PIN bypass and full EMV refund,
 * e.g. "A0000000031010;1001". An empty or missing value is an unused AID slot.
 */
public class EmvAidConfig {
    private final Aid aid;
    private final boolean quickChipEnabled;
    private final boolean contactPinBypassEnabled;
    private final boolean clessPinBypassEnabled;
    private final boolean emvFullRefundEnabled;

    public EmvAidConfig(final String value) {
        final String[] parts = value == null ? new String[0] : value.split(";", -1);
        this.aid = parts.length > 0 && !parts[0].trim().isEmpty() ? new Aid(parts[0].trim(), null) : null;
        final String flags = parts.length > 1 ? parts[1] : "";
        this.quickChipEnabled = isFlagSet(flags, 0);
        this.contactPinBypassEnabled = isFlagSet(flags, 1);
        this.clessPinBypassEnabled = isFlagSet(flags, 2);
        this.emvFullRefundEnabled = isFlagSet(flags, 3);
    }

    private static boolean isFlagSet(final String flags, final int position) {
        return flags.length() > position && flags.charAt(position) == '1';
    }

    public Aid getAid() {
        return aid;
    }

    public boolean isQuickChipEnabled() {
        return quickChipEnabled;
    }

    public boolean isContactPinBypassEnabled() {
        return contactPinBypassEnabled;
    }

    public boolean isClessPinBypassEnabled() {
        return clessPinBypassEnabled;
    }

    public boolean isEmvFullRefundEnabled() {
        return emvFullRefundEnabled;
    }
}
