/*
 * Callback contract through which one lane reports changes to its combined connection status, its
 * current transaction id and its device progress message.
 */
package vmos.vitamojo.common.payment.valrefen;

import com.valrefen.poilib.PoiDeviceProgressMessage;

import java.util.UUID;

/**
 * Callbacks for a Composite Lane
 */
public interface FccCompositeLaneListener {

    public void onConnectionStatusChanged(CombinedPoiDeviceConnectionStatus newStatus);

    public void onCurrentTransactionChanged(UUID newTransactionId);

    public void onProgressMessageChanged(PoiDeviceProgressMessage newMessage);
}
