/*
 * Source-only lint annotation that limits an Int to the four negative connection codes in
 * JAWSResult, as used by onUnableToConnect.
 */
package com.lanlavia.jawskiosk

import androidx.annotation.IntDef

@IntDef(
    JAWSResult.SERVICE_NOT_CONNECTED,
    JAWSResult.SERVICE_UNABLE_TO_BIND,
    JAWSResult.SERVICE_CONNECTION_DENIED,
    JAWSResult.JAWS_KIOSK_NOT_FOUND
)
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.TYPE)
@Retention(AnnotationRetention.SOURCE)
internal annotation class JAWSConnectionErrors
