package com.tellalix.chipdnamobile;

/**
 * The gateway's answer to an online authorisation; Empty when none came.
 */
enum OnlineResult {
    Approved,
    PartialApproval,
    Declined,
    Empty
}
