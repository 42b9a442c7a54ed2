package com.valrefen.fcc.receipt

/**
 * CVM (Cardholder Verification Method) executed for the transaction.
 */
enum class CvmMethod {
    NO_CVM,

    SIGNATURE,

    OFFLINE_PIN,

    ONLINE_PIN,

    /**
     * Verification performed on the cardholder's own device, such as a phone passcode.
     */
    CDCVM
}
