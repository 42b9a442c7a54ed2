package com.tellalix.chipdnamobile;

/**
 * A request kept for the gateway until it can be sent.
 */
class OfflineRequest {
    enum OfflineRequestType {
        Offline,
        DeferredAuth,
        VoiceReferral,
        Refund,
        Conf,
        Void,
        RecoveryVoid,
        DeviceEvent
    }
}
