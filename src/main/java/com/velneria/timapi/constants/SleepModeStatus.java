package com.velneria.timapi.constants;

/**
 * Describes states, TIM can enter and exit with setSleepModeStatus
 */
public enum SleepModeStatus
{
    /**
     * Tell TIM to enter sleep mode
     */
    ENTERING_SLEEP,

    /**
     * Tell TIM to wake up from sleep mode
     */
    WAKING_UP;

}
