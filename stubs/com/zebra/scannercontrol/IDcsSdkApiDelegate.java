// Stand-in for the Zebra scanner control SDK (not served by any registry): a plain scanner link that lets the app run.
package com.zebra.scannercontrol;

public interface IDcsSdkApiDelegate {
    void dcssdkEventScannerAppeared(DCSScannerInfo scannerInfo);
    void dcssdkEventScannerDisappeared(int scannerId);
    void dcssdkEventCommunicationSessionEstablished(DCSScannerInfo scannerInfo);
    void dcssdkEventCommunicationSessionTerminated(int scannerId);
    void dcssdkEventBarcode(byte[] barcodeData, int barcodeType, int fromScannerID);
    void dcssdkEventImage(byte[] imageData, int fromScannerID);
    void dcssdkEventVideo(byte[] videoFrame, int fromScannerID);
    void dcssdkEventBinaryData(byte[] binaryData, int fromScannerID);
    void dcssdkEventFirmwareUpdate(FirmwareUpdateEvent firmwareUpdateEvent);
    void dcssdkEventAuxScannerAppeared(DCSScannerInfo newTopology, DCSScannerInfo auxScanner);
}
