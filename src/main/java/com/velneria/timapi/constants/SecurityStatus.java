package com.velneria.timapi.constants;

/**
 * Used complementary to getTerminalStatus.
 */
public enum SecurityStatus
{
    /**
     * Security chip not present.
     */
    DISABLED,

    /**
     * Security chip present and OK.
     */
    ACTIVE,

    /**
     * Tampering detected, TIM blocked.
     */
    TAMPERED;

}
