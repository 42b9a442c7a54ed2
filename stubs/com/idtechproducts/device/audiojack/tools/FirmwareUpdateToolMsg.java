/*
 * Stand-in for the IDTech device SDK (not served by any registry): firmware update callbacks.
 */
package com.idtechproducts.device.audiojack.tools;

public interface FirmwareUpdateToolMsg {
    void onReceiveMsgUpdateFirmwareProgress(int progress);

    void onReceiveMsgUpdateFirmwareResult(int updateResult);

    void onReceiveMsgChallengeResult(int error, byte[] data);
}
