package com.tellalix;

/**
 * How far a CardEase exchange got: the operation token asked for and received, the response
 * notification sent and acknowledged.
 */
enum KevlarState {
    None,
    TokenRequestSent,
    TokenRequestComplete,
    ResponseNotificationSent,
    ResponseNotificationComplete
}
