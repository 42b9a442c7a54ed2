package com.valrefen.poilib;

/**
 * Why a chip card was read another way: not at all, a technical chip failure, or the brand's
 * application missing on the chip.
 */
public enum FallbackMode {
    NoFallback,
    Technical,
    BrandNotPresent
}
