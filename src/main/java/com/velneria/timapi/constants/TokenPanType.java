package com.velneria.timapi.constants;

/**
 * Describes tokenisation attributes.
 */
public enum TokenPanType
{
    /**
     * Token Pan by SIX Payment Services
     * (not relevant for cardholder) (GTS token)
     */
    GTS,

    /**
     * Token Pan by Bankenetzklubb
     * (not relevant for cardholder) (BNR2 token)
     */
    BNR2;

}
