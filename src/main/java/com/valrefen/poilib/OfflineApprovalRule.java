package com.valrefen.poilib;

/**
 * Whether an offline approval from the host must also be approved by the chip.
 */
public enum OfflineApprovalRule {
    NONE,
    CHIP_APPROVAL_REQUIRED;

    public boolean requiresChipApproval() {
        return this == CHIP_APPROVAL_REQUIRED;
    }
}
