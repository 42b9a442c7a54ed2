package com.velneria.timapi.constants;

/**
 * Loyalty interface types available to the TIM.
 */
public enum VasInfoListType
{
    /**
     * WOL interface.<br>
     * Worldline specific specification (formerly referred to as SIX 
     * Payment Services, only applicable for terminals based on Hypercom 
     * or Telium Operating systems). 
     */
    WOL_MATCH,

    /**
     * WOL interface.<br>
     * Worldline specific specification (formerly referred to as SIX 
     * Payment Services, only applicable for terminals based on Hypercom
     * or Telium Operating systems).
     */
    WOL_PROGRAM,

    /**
     * TWINT interface.
     */
    TWINT;

}
