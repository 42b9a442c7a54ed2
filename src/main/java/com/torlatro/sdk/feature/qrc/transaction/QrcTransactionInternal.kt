/*
 * Internal contract behind QrcTransaction: inputs arrive as Action values through action, and
 * state exposes the current internal State. The State subclasses name stages from fetching a URL,
 * through a socket that connects, subscribes and reports scan and processing, to fetching a result
 * by ack and ending Completed or Failed. The Action subclasses cover start, cancel, missing
 * authentication, session-creation replies, socket events and result-fetch replies.
 */
package com.torlatro.sdk.feature.qrc.transaction

import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.network.QrcCreateInStoreSessionResult
import com.torlatro.sdk.feature.qrc.network.QrcGetInStoreSessionResult
import com.torlatro.sdk.feature.qrc.network.QrcSocket
import java.util.UUID

internal sealed interface QrcTransactionInternal : QrcTransaction {
    /**
     * The name is fully qualified because the nested State below shadows it. The type argument is
     * that nested State.
     */
    val state: com.torlatro.sdk.commons.state.State<State>

    fun action(action: Action): Unit

    sealed class State(private val name: String) {
        object Initial : State("Initial")
        object FetchingUrl : State("FetchingUrl")

        /**
         * Every socket stage carries both the session and the socket. Their labels get a
         * "HasSocket." prefix, so Scanned prints as HasSocket.Scanned.
         */
        sealed class HasSocket(
            val session: QrcSession,
            val socket: QrcSocket,
            name: String,
        ) : State("HasSocket.$name") {
            class Connecting(session: QrcSession, socket: QrcSocket) : HasSocket(session, socket, "Connecting")
            class Subscribing(session: QrcSession, socket: QrcSocket) : HasSocket(session, socket, "Subscribing")
            class Subscribed(session: QrcSession, socket: QrcSocket) : HasSocket(session, socket, "Subscribed")
            class Scanned(session: QrcSession, socket: QrcSocket) : HasSocket(session, socket, "Scanned")
            class Processed(session: QrcSession, socket: QrcSocket) : HasSocket(session, socket, "Processed")
        }

        /**
         * From this stage on, only the ack and session are kept, not the socket.
         */
        class FetchingResult(val ack: String, val session: QrcSession) : State("FetchingResult")
        /**
         * Only the two terminal states carry a UUID.
         */
        class Completed(val id: UUID, val payment: QrcPayment) : State("Completed")
        class Failed(val id: UUID, val reason: QrcTransactionFailureReason) : State("Failed")

        override fun toString(): String {
            return name
        }
    }

    sealed class Action(private val name: String) {
        object Start : Action("Start")
        object Cancel : Action("Cancel")

        object NotAuthenticated : Action("NotAuthenticated")

        sealed class CreateSessionRequest(name: String) : Action("CreateSessionRequest.$name") {
            object Error : CreateSessionRequest("Error")
            object LocationFetchFail : CreateSessionRequest("LocationFetchFail")
            /**
             * The label embeds the runtime class's simple name, so a result of class X prints as
             * CreateSessionRequest.Result(X).
             */
            class Result(val result: QrcCreateInStoreSessionResult) :
                CreateSessionRequest("Result(${result::class.java.simpleName})")
        }

        sealed class SocketStateChanged(name: String) : Action("SocketStateChanged.$name") {
            object Ready : SocketStateChanged("Ready")
            /**
             * The label embeds event's own toString, so what it shows depends on that class.
             */
            class Event(val event: QrcSocket.EventIn) : SocketStateChanged("Event($event)")
            object Closed : SocketStateChanged("Closed")
        }

        sealed class GetInStoreSessionResultRequest(name: String) : Action("GetInStoreSessionResultRequest.$name") {
            object Error : GetInStoreSessionResultRequest("Error")
            class Result(val result: QrcGetInStoreSessionResult) :
                GetInStoreSessionResultRequest("Result(${result::class.java.simpleName})")
        }

        override fun toString(): String {
            return name
        }
    }

    companion object
}
