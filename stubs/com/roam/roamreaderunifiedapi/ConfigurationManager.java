// Stand-in for the ROAM reader unified API (not served by any registry): only the members the RUA driver uses.
package com.roam.roamreaderunifiedapi;

import com.roam.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.roam.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.roam.roamreaderunifiedapi.constants.LanguageCode;
import com.roam.roamreaderunifiedapi.constants.Parameter;
import com.roam.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.roam.roamreaderunifiedapi.data.Device;
import com.roam.roamreaderunifiedapi.data.PublicKey;

import java.util.List;
import java.util.Set;

/** Reader set-up: version, keys, EMV applications, data object lists and options. */
public interface ConfigurationManager {
    KeyPadControl getKeypadControl();
    DisplayControl getDisplayControl();
    boolean activateDevice(Device device);

    void readVersion(DeviceResponseHandler handler);
    void retrieveKSN(DeviceResponseHandler handler);
    void getDeviceCapabilities(DeviceResponseHandler handler);
    void resetDevice(DeviceResponseHandler handler);
    void clearAIDSList(DeviceResponseHandler handler);
    void clearPublicKeys(DeviceResponseHandler handler);
    void submitAIDList(Set<ApplicationIdentifier> aids, DeviceResponseHandler handler);
    void submitContactlessAIDList(Set<ApplicationIdentifier> aids, DeviceResponseHandler handler);
    void submitPublicKey(PublicKey key, DeviceResponseHandler handler);
    void setAmountDOL(List<Parameter> dol, DeviceResponseHandler handler);
    void setOnlineDOL(List<Parameter> dol, DeviceResponseHandler handler);
    void setResponseDOL(List<Parameter> dol, DeviceResponseHandler handler);
    void setContactlessOnlineDOL(List<Parameter> dol, DeviceResponseHandler handler);
    void setContactlessResponseDOL(List<Parameter> dol, DeviceResponseHandler handler);
    void setExpectedAmountDOL(List<Parameter> dol);
    void setExpectedOnlineDOL(List<Parameter> dol);
    void setExpectedResponseDOL(List<Parameter> dol);
    void setExpectedContactlessOnlineDOL(List<Parameter> dol);
    void setExpectedContactlessResponseDOL(List<Parameter> dol);
    void configureContactlessTransactionOptions(boolean cvmSupported, boolean amexSupported,
            boolean cryptogram17, boolean onlineCryptogram, boolean online, boolean magStripe,
            boolean magChip, boolean qvsdc, boolean msd, boolean dpasEmv, boolean dpasMsr,
            int outcomeDisplayTime, boolean disableDiscoverIssuerScript, DeviceResponseHandler handler);
    void enableContactless(DeviceResponseHandler handler);
    void setUserInterfaceOptions(int timeoutSeconds, LanguageCode language, int option1, int option2,
                                 DeviceResponseHandler handler);
    void setApplicationSelectionFlag(ApplicationSelectionOption option, DeviceResponseHandler handler);
}
