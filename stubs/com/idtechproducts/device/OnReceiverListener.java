/*
 * Stand-in for the IDTech device SDK (not served by any registry): the callbacks the reader
 * raises. Called members only; the ones the stand-in never raises do nothing by default.
 */
package com.idtechproducts.device;

public interface OnReceiverListener {
    void emvTransactionData(IDTEMVData emvData);

    void deviceConnected();

    void deviceDisconnected();

    default void swipeMSRData(IDTMSRData data) { }

    default void lcdDisplay(int mode, String[] lines, int selection, byte[] languageCodes, byte displayMessage) { }

    default void lcdDisplay(int mode, String[] lines, int selection) { }

    default void ctlsEvent(byte eventType, byte eventCode, byte eventData) { }

    default void timeout(int errorCode) { }

    default void autoConfigCompleted(StructConfigParameters parameters) { }

    default void autoConfigProgress(int progress) { }

    default void msgRKICompleted(String message) { }

    default void ICCNotifyInfo(byte[] data, String message) { }

    default void msgBatteryLow() { }

    default void LoadXMLConfigFailureInfo(int index, String message) { }

    default void msgToConnectDevice() { }

    default void msgAudioVolumeAjustFailed() { }

    default void dataInOutMonitor(byte[] data, boolean incoming) { }
}
