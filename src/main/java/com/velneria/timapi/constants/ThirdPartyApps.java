package com.velneria.timapi.constants;

/**
 * Defines the third party apps.
 * At the moment there is just one third party app implemented and supported.
 */
public enum ThirdPartyApps
{
    /**
     * SW interface to Linkly (formerly Assembly Payments) slave
     * application - required by Australia to allow transactions to
     * be sent to and from the application (e. g. for FBT transactions)
     * 
     * Extension Data Container Key: not applicable
     * Extension Data Container Value: not applicable
     */
    LINKLY_SLAVE_APP;

}
