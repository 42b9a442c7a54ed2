package com.tellalix.chipdnamobile;

/**
 * Messages for the cardholder, reported as USER_NOTIFICATION.
 */
enum UserNotification {
    ChipReadErrorApplicationNotSupportedPleaseRetry,
    ICCFallforward,
    ICCMSRFallforward,
    MSRFallback,
    MSRFallforward,
    ReferToDevice,
    TryCardAgain
}
