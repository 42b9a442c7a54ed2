/*
 * Sends an admin key exchange request on a lane and loads the returned keys into the device
 * driver. The request copies its configuration from an existing bundle and carries only the given
 * host control data in its network data. A successful result is converted with
 * FreewayToHostResponseConverter, whose key data feeds loadKeys. Any failure instead calls
 * loadKeys with null, so the driver is always answered.
 */
package com.valrefen.fcc

import com.valrefen.network.freeway.RequestBundle
import com.valrefen.network.freeway.builders.AdminRequestBuilder
import com.valrefen.network.freeway.callbacks.DefaultFreewayErrorCallbacks
import com.valrefen.network.freeway.interfaces.FreewayApi
import com.valrefen.network.freeway.models.AdminRequestData
import com.valrefen.network.freeway.models.NetworkData
import com.valrefen.poilib.OfflineApprovalRule
import com.valrefen.poilib.PoiDeviceDriver
import java.util.UUID

class KeyExchangeHelper {
    companion object {
        @JvmStatic
        fun sendKeyExchangeRequest(driver: PoiDeviceDriver,
                                   lane: FccLaneExecutor,
                                   rootRequest: RequestBundle,
                                   api: FreewayApi,
                                   hostControlData: String,
                                   offlineApprovalRule: OfflineApprovalRule) {
            val builder = AdminRequestBuilder()
                    .copyConfigFromExistingRequestBundle(rootRequest)
                    .adminRequest(AdminRequestData())
                    .networkData(
                            NetworkData.builder()
                                    .hostControlData(hostControlData)
                                    .build())
            val request = builder.build()
            val url = builder.url()

            // Each exchange gets a fresh random id for its bundle.
            val uuid = UUID.randomUUID()
            val bundle = createRequestBundle(request, url, uuid)
            lane.executeFreewayApiCall(bundle, api, DefaultFreewayErrorCallbacks()) {

                if (it.success) {
                    // A successful result is expected to carry a response; !! throws if it does
                    // not.
                    driver.loadKeys(FreewayToHostResponseConverter.convert(it.res!!, offlineApprovalRule))
                } else {
                    driver.loadKeys(null)
                }

            }
        }
    }
}
