/*
 * Integer result codes for the SDK: zero means success, positive values name operation outcomes
 * and errors, and negative values name connection failures passed to
 * JAWSKioskCallback.onUnableToConnect.
 */
package com.lanlavia.jawskiosk

public object JAWSResult {
    public const val SUCCESS = 0
    public const val SETTINGS_FILE_NOT_FOUND = 1
    public const val INVALID_SETTINGS_FORMAT = 2
    /**
     * Values 3 and 4 are not assigned, so the positive codes do not form a contiguous range.
     */
    public const val WRITE_ERROR = 5
    public const val NO_DATA = 6
    public const val LANGUAGE_NOT_SUPPORTED = 7
    public const val LANGUAGE_NOT_INSTALLED = 8
    public const val METHOD_NOT_SUPPORTED = 9
    public const val EMPTY_MESSAGE = 10
    public const val SPEAK_TYPE_NOT_SUPPORTED = 11
    public const val SESSION_NOT_READY = 12
    public const val APPLY_MODE_NOT_SUPPORTED = 13
    public const val METHOD_NOT_ALLOWED = 14
    public const val SESSION_ALREADY_ACTIVE = 15
    public const val ACTIVE_SESSION_NOT_FOUND = 16
    public const val SESSION_REQUEST_UNACCEPTABLE = 17
    public const val PRIVACY_SCREEN_ENABLED = 18
    public const val PRIVACY_SCREEN_DISABLED = 19
    public const val NO_PAUSED_SESSION_FOUND = 20
    public const val ALWAYS_ON_ACTIVE = 21
    public const val HEADPHONES_NOT_CONNECTED = 22
    public const val SESSION_ALREADY_PAUSED = 23
    public const val METHOD_IN_USE = 24
    public const val MANDATORY_LANGUAGE = 25
    public const val LANGUAGE_IN_USE = 26
    public const val METHOD_IN_USE_BY_FOREIGN_APP = 27
    public const val SESSION_CONFIGURATION_PROVIDER_SET_BY_FOREIGN_APP = 28
    public const val UNINSTALL_PRE_INSTALLED_VOICE = 29
    public const val UNINSTALL_DEFAULT_VOICE = 30
    public const val UNINSTALL_TUTOR_VOICE = 31
    public const val VOICE_NOT_FOUND = 32
    public const val INVALID_PARAMETER = 33
    /**
     * INTERNAL_ERROR stands apart at 500, outside the 0 to 33 run.
     */
    public const val INTERNAL_ERROR = 500
    /**
     * Negative codes belong to JAWSConnectionErrors, not JAWSResults; when
     * InternalConnectionCallBack receives one, it calls destroy() and isInitialized becomes false.
     */
    public const val SERVICE_NOT_CONNECTED = -1
    public const val SERVICE_UNABLE_TO_BIND = -2
    public const val SERVICE_CONNECTION_DENIED = -3
    /**
     * JAWSKiosk.initialize passes this straight to the caller's callback when the package is
     * absent, and no bind is attempted.
     */
    public const val JAWS_KIOSK_NOT_FOUND = -4
}
