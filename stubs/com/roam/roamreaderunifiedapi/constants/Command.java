// Stand-in for the ROAM reader unified API (not served by any registry): only the members the RUA driver uses.
package com.roam.roamreaderunifiedapi.constants;

public enum Command {
    BatteryInfoWithChargingStatus, CaptureKeyPress, ConfigureAmountDOLData, ConfigureContactlessOnlineDOLData, ConfigureContactlessResponseDOLData, ConfigureOnlineDOLData, ConfigureResponseDOLData, ConfigureContactlessTransactionOptions, ConfigureUserInterfaceOptions, ConfigureApplicationSelection, EnableContactless, ClearAIDsList, ClearPublicKeys, DisplayText, EMVCompleteTransaction, EMVFinalApplicationSelection, EMVStartTransaction, EMVTransactionData, EMVTransactionStop, KeyPadControl, ReadCapabilities, ReadVersion, ReadKSN, GetDeviceStatistics, ResetDevice, SubmitAIDsList, SubmitContactlessAIDsList, SubmitPublicKey, EnableFirmwareUpdateMode, UpdateFirmware, WaitForCardRemoval
}
