package com.valrefen.network.freeway.builders;

import com.valrefen.network.freeway.models.AdminRequestData;

/**
 * An admin request, such as the key exchange of a POI device.
 */
public class AdminRequestBuilder extends SubmitServiceBuilder<AdminRequestBuilder> {
    public AdminRequestBuilder adminRequest(final AdminRequestData adminRequest) {
        requestBuilder.adminService(adminRequest);
        return this;
    }
}
