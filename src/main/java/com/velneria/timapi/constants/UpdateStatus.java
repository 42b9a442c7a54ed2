package com.velneria.timapi.constants;

/**
 * Status of a program update.
 */
public enum UpdateStatus
{
    /**
     * TIM is already up to date.
     */
    UP_TO_DATE,

    /**
     * Program update is running under execution without reboot necessary.
     */
    RUNNING_NO_REBOOT,

    /**
     * Program update is running under execution and a reboot is necessary to
     * continue.
     */
    RUNNING_REBOOT;

}
