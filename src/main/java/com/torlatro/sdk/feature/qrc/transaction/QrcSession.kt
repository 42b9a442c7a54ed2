package com.torlatro.sdk.feature.qrc.transaction

/**
 * An in-store session: its id on the backend and the socket URL that reports its progress.
 */
data class QrcSession(val id: String, val wssUrl: String)
