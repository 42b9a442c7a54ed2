/*
 * Source-retained IntDef that lets lint check that an Int parameter or type holds one of the
 * JAWSResult operation codes.
 */
package com.lanlavia.jawskiosk

import androidx.annotation.IntDef

/**
 * Lists all 33 non-negative JAWSResult constants and leaves out the four negative connection
 * codes, which JAWSConnectionErrors covers. A new constant added to JAWSResult but not here is
 * flagged by lint wherever this annotation applies.
 */
@IntDef(
    JAWSResult.SUCCESS,
    JAWSResult.INVALID_SETTINGS_FORMAT,
    JAWSResult.SETTINGS_FILE_NOT_FOUND,
    JAWSResult.WRITE_ERROR,
    JAWSResult.NO_DATA,
    JAWSResult.LANGUAGE_NOT_SUPPORTED,
    JAWSResult.LANGUAGE_NOT_INSTALLED,
    JAWSResult.METHOD_NOT_SUPPORTED,
    JAWSResult.EMPTY_MESSAGE,
    JAWSResult.SPEAK_TYPE_NOT_SUPPORTED,
    JAWSResult.SESSION_NOT_READY,
    JAWSResult.APPLY_MODE_NOT_SUPPORTED,
    JAWSResult.METHOD_NOT_ALLOWED,
    JAWSResult.SESSION_ALREADY_ACTIVE,
    JAWSResult.ACTIVE_SESSION_NOT_FOUND,
    JAWSResult.SESSION_REQUEST_UNACCEPTABLE,
    JAWSResult.PRIVACY_SCREEN_ENABLED,
    JAWSResult.PRIVACY_SCREEN_DISABLED,
    JAWSResult.NO_PAUSED_SESSION_FOUND,
    JAWSResult.ALWAYS_ON_ACTIVE,
    JAWSResult.HEADPHONES_NOT_CONNECTED,
    JAWSResult.SESSION_ALREADY_PAUSED,
    JAWSResult.METHOD_IN_USE,
    JAWSResult.MANDATORY_LANGUAGE,
    JAWSResult.LANGUAGE_IN_USE,
    JAWSResult.METHOD_IN_USE_BY_FOREIGN_APP,
    JAWSResult.SESSION_CONFIGURATION_PROVIDER_SET_BY_FOREIGN_APP,
    JAWSResult.UNINSTALL_PRE_INSTALLED_VOICE,
    JAWSResult.UNINSTALL_DEFAULT_VOICE,
    JAWSResult.UNINSTALL_TUTOR_VOICE,
    JAWSResult.VOICE_NOT_FOUND,
    JAWSResult.INVALID_PARAMETER,
    JAWSResult.INTERNAL_ERROR
)
/**
 * Source retention makes this a compile-time check only, so at runtime the annotated values are
 * plain Int.
 */
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.TYPE)
@Retention(AnnotationRetention.SOURCE)
public annotation class JAWSResults
