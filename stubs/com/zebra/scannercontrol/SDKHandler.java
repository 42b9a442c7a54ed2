// Stand-in for the Zebra scanner control SDK (not served by any registry): a plain scanner link that lets the app run.
package com.zebra.scannercontrol;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * No scanner is attached to the stand-in, so detection reports none; a session opens for the id
 * asked, and commands succeed only for an id whose session is open.
 */
public class SDKHandler {
    private final Set<Integer> sessions = new HashSet<>();
    private IDcsSdkApiDelegate delegate;
    private DCSSDKDefs.DCSSDK_MODE mode;
    private int eventMask;
    private boolean detection;

    public SDKHandler(Context context) {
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
