// Stand-in for the ROAM reader unified API (not served by any registry): only the members the RUA driver uses.
package com.roam.roamreaderunifiedapi;

import com.roam.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.roam.roamreaderunifiedapi.constants.LanguageCode;

/** The reader's keypad: key capture and PIN entry. */
public interface KeyPadControl {
    enum PinByPassOption { PinByPassOptionNotAllowed }

    void captureKeyPress(int timeoutMillis, DeviceResponseHandler handler);
    void promptPinTDESBlockWithOnGuardEncryptedPAN(LanguageCode language, String pinBlockFormat, String keyLocator,
                                                   String pan, boolean encryptedPan, int timeoutMillis,
                                                   PinByPassOption pinByPass, DeviceResponseHandler handler);
}
