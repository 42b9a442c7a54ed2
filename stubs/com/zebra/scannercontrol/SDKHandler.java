// Stand-in for the Zebra scanner control SDK (not served by any registry): a plain scanner link that lets the app run.
package com.zebra.scannercontrol;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * One scanner is attached over USB: enabling detection reports it to the delegate, a session opens
 * for the id asked, and commands succeed only for an id whose session is open. A scan (scan plays
 * the customer) reaches the delegate while the scanner's session is open. Only the subscribed
 * events are reported.
 */
public class SDKHandler {
    private static final DCSScannerInfo SCANNER = new DCSScannerInfo(1, "Scanner", "USB", true);
    private static volatile SDKHandler detecting;

    private final Set<Integer> sessions = new HashSet<>();
    private IDcsSdkApiDelegate delegate;
    private DCSSDKDefs.DCSSDK_MODE mode;
    private int eventMask;
    private boolean detection;

    public SDKHandler(Context context) {
    }

    /** The customer scans a barcode with the attached scanner. */
    public static void scan(String barcode, int barcodeType) {
        SDKHandler handler = detecting;
        if (handler != null && handler.subscribed(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE)
                && handler.hasSession(SCANNER.getScannerID())) {
            handler.delegate.dcssdkEventBarcode(barcode.getBytes(StandardCharsets.UTF_8), barcodeType, SCANNER.getScannerID());
        }
    }

    private boolean subscribed(DCSSDKDefs.DCSSDK_EVENT event) {
        return (eventMask & event.value) != 0;
    }

    private synchronized boolean hasSession(int scannerId) {
        return sessions.contains(scannerId);
    }

    public void dcssdkSetDelegate(IDcsSdkApiDelegate delegate) {
        this.delegate = delegate;
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE mode) {
        this.mode = mode;
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkSubsribeForEvents(int eventMask) {
        this.eventMask = eventMask;
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkEnableAvailableScannersDetection(boolean enable) {
        this.detection = enable;
        if (enable) {
            detecting = this;
            if (subscribed(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE)) {
                delegate.dcssdkEventScannerAppeared(SCANNER);
            }
        }
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public synchronized DCSSDKDefs.DCSSDK_RESULT dcssdkEstablishCommunicationSession(int scannerId) {
        sessions.add(scannerId);
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public synchronized DCSSDKDefs.DCSSDK_RESULT dcssdkExecuteCommandOpCodeInXMLForScanner(
            DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, String inXML, StringBuilder outXML, int scannerId) {
        return sessions.contains(scannerId) ? DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS
                : DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
    }
}
