// Stand-in for the ROAM reader unified API (not served by any registry): only the members the RUA driver uses.
package com.roam.roamreaderunifiedapi;

import android.content.Context;

import com.roam.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.roam.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.roam.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.roam.roamreaderunifiedapi.callback.LedPairingCallback;
import com.roam.roamreaderunifiedapi.callback.SearchListener;
import com.roam.roamreaderunifiedapi.constants.CommunicationType;
import com.roam.roamreaderunifiedapi.constants.DeviceType;

import java.util.List;

/** Entry point for one reader type: discovery, connection and the reader's managers. */
public interface DeviceManager {
    DeviceType getType();
    TransactionManager getTransactionManager();
    ConfigurationManager getConfigurationManager();

    void searchDevices(Context context, boolean includeBonded, long timeoutMillis, short minimumRssi,
                       short maximumRssi, List<CommunicationType> communicationTypes, SearchListener listener);
    void cancelSearch();
    boolean initialize(Context context, DeviceStatusHandler handler);
    boolean initialize(Context context, boolean autoReconnect, DeviceStatusHandler handler);
    boolean initialize(Context context, boolean autoReconnect, DeviceStatusHandler handler, LedPairingCallback pairingCallback);
    void stopInitialization();
    boolean release();
    CommunicationType getActiveCommunicationType();
    void requestPairing(AudioJackPairingListenerWithDevice listener);
    void confirmPairing(boolean confirmed);

    void getBatteryLevelWithChargingStatus(DeviceResponseHandler handler);
    void getDeviceStatistics(DeviceResponseHandler handler);
    void enableFirmwareUpdateMode(DeviceResponseHandler handler);
    void updateFirmware(String path, DeviceResponseHandler handler);
    void cancelFirmwareUpdate();
}
