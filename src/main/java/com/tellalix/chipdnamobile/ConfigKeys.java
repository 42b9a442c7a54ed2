/*
 * String constants used as lookup keys for configuration entries such as serial number, version,
 * payment application, firmware and file.
 */
package com.tellalix.chipdnamobile;

class ConfigKeys {
    static final String serialNumberKey = "SerialNumber";
    static final String pciP2PEConfigKey = "PciP2PEConfig";
    static final String versionKey = "Version";
    static final String paymentApplicationKey = "PaymentApplication";
    static final String firmwareKey = "Firmware";
    static final String fileKey = "File";
}
