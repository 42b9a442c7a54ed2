/*
 * Describes a WebSocket session as typed values. Callers send Action values through action() and
 * read progress from state, which holds a nested State. Incoming server messages are EventIn
 * values, outgoing ones are EventOut values, and failures carry an ErrorType. Every sealed family
 * passes a fixed label to its constructor, so toString prints that label rather than the default
 * class-and-hash text.
 */
package com.torlatro.sdk.feature.qrc.network

import okhttp3.WebSocket

interface QrcSocket {

    /**
     * The fully qualified name is needed because the nested State would otherwise shadow the
     * commons State holder.
     */
    val state: com.torlatro.sdk.commons.state.State<State>

    fun action(action: Action)

    sealed class State(private val toString: String) {

        // States that carry a live socket implement this, so code can read the socket with one
        // is-check instead of matching Opening, Ready and Event one by one.
        interface HasSocket {

            val socket: WebSocket
        }

        object Initial : State("Initial")

        class Opening(override val socket: WebSocket) : State("Opening"), HasSocket

        class Ready(override val socket: WebSocket) : State("Ready"), HasSocket

        class Event(val event: EventIn, override val socket: WebSocket) : State("Event"),
            HasSocket

        object Closed : State("Closed")

        override fun toString(): String = toString
    }

    sealed class Action(private val toString: String) {

        class Start(val url: String) : Action("Start")

        object Stop : Action("Stop")

        class Send(val event: EventOut) : Action("Send")

        /**
         * Labels here get an "Internal." prefix; for example OnMessage carrying Scanned prints as
         * "Internal.OnMessage(Scanned)".
         */
        sealed class Internal(toString: String) : Action("Internal.$toString") {

            object OnOpened : Internal("OnOpened")

            object OnClosed : Internal("OnClosed")

            class OnMessage(val event: EventIn) : Internal("OnMessage($event)")

            class OnMessageDone(val event: EventIn) : Internal("OnMessageDone($event)")
        }

        override fun toString(): String = toString
    }

    sealed class EventOut(private val toString: String) {

        class Subscribe(val qrcSessionUuid: String) : EventOut("Subscribe")

        override fun toString(): String = toString
    }

    sealed class EventIn(private val toString: String) {

        class Subscribed(val qrcSessionUuid: String) : EventIn("Subscribed")

        object Scanned : EventIn("Scanned")

        object Processed : EventIn("Processed")

        class Completed(val ack: String) : EventIn("Completed")

        /**
         * Only the type appears in toString, and the message is left out; for example
         * Error(Unknown(5)) prints as "Error Unknown(5)".
         */
        class Error(
            val type: ErrorType,
            val message: String? = null
        ) : EventIn("Error $type")

        override fun toString(): String = toString
    }

    sealed class ErrorType(private val toString: String) {

        class Unknown(code: Int) : ErrorType("Unknown($code)")

        object CaptureIssue : ErrorType("CaptureIssue")

        object IllegalState : ErrorType("IllegalState")

        object FailedToHandle : ErrorType("FailedToHandle")

        object Timeout : ErrorType("Timeout")

        object Cancelled : ErrorType("Cancelled")

        object Failed : ErrorType("Failed")

        override fun toString(): String = toString
    }

    /**
     * The empty companion gives callers a place to attach extension functions on
     * QrcSocket.Companion.
     */
    companion object;
}
