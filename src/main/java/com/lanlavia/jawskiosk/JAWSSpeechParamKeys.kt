/*
 * Public string keys for session processing mode, session speak type and admin settings
 * parameters.
 */
package com.lanlavia.jawskiosk

public object JAWSSpeechParamKeys {
    public const val SESSION_PROCESSING_MODE = "SessionProcessingMode"
    public const val SESSION_SPEAK_TYPE = "SessionSpeakType"
    public const val ADMIN_SETTINGS_TAG = "AdminSettingsTAG"
}
