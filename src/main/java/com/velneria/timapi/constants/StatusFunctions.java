package com.velneria.timapi.constants;

/**
 * Status functions of the TIM.
 */
public enum StatusFunctions
{
    /**
     * Requesting feature availability in the terminal.
     */
    FEATURE_REQUEST,

    /**
     * Requesting and notifying the terminal status.
     */
    TERMINAL_STATUS,

    /**
     * Requesting system information.
     */
    SYSTEM_INFORMATION,

    /**
     * Requesting application information.
     */
    APPLICATION_INFORMATION,

    /**
     * Requesting hardware information.
     */
    HARDWARE_INFORMATION,

    /**
     * Send keep alive messages to TIM.
     */
    KEEP_ALIVE,

    /**
     * Notify license changing events.
     */
    LICENSE_CHANGED,

    /**
     * Information about loyalty programs.
     */
    VAS_INFO,

    /**
     * Get details about an occured problem.
     */
    ERROR,

    /**
     * Change the TIM language.
     */
    CHANGE_LANGUAGE,

    /**
     * Get information about a key press on the POS.
     */
    KEY_PRESS,

    /**
     * Notify a POS configuration change
     */
    CONFIGURATION_CHANGED,

    /**
     * Notify the POS from sleep mode (issued by TIM)
     */
    WAKE_UP,

    /**
     * Retrieve information about a transaction.
     */
    TRANSACTION_INFO_REQUEST,

}
