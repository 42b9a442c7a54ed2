package com.valrefen.upp.vas;

/**
 * How VAS (loyalty pass) reads combine with payment reads: VAS only, VAS and payment in one tap
 * (DUAL), VAS then payment in separate taps (SINGLE), or payment only.
 */
public enum UppVasMode {
    VAS_ONLY,
    DUAL,
    SINGLE,
    PAY_ONLY
}
