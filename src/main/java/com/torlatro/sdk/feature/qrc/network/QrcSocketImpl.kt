/*
 * Runs one web socket session as a state machine. Public actions and listener callbacks both
 * become an Action, and reduce folds each one into the shared state inside state.update. Start
 * opens a socket only from Initial or Closed. OkHttp callbacks move the state from Opening to
 * Ready, and move each message through Event and back to Ready. Stop or a close ends in Closed.
 * Outgoing events are written as JSON before sending, and incoming text is parsed into EventIn,
 * where any type the parser does not know becomes an Error.
 */
package com.torlatro.sdk.feature.qrc.network

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.feature.qrc.util.getStringOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * A [QrcSocket] on an OkHttp web socket. The server sends one JSON object a message, named by its
 * "type" (SUBSCRIBED, SCANNED, PROCESSED, COMPLETED with the "ack" URL of the result, ERROR with
 * its "errorType"); each goes out as an Event state, then the socket is Ready again.
 */
class QrcSocketImpl(private val httpClient: OkHttpClient) : QrcSocket {

    /**
     * Holds the current socket, if any, so that Send, Stop and closedBy can reach it; every change
     * to it goes through reduce.
     */
    override val state: MutableState<QrcSocket.State> = MutableState.create(QrcSocket.State.Initial)

    /**
     * One listener serves every socket this instance opens, so a callback may come from a socket
     * that a later Start has already replaced.
     */
    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = action(QrcSocket.Action.Internal.OnOpened)

        override fun onMessage(webSocket: WebSocket, text: String) {
            // JSONObject throws on text that is not a JSON object, and getString throws when
            // "type" is missing, so such a message throws out of onMessage before any action is
            // taken.
            val event = JSONObject(text).toEventIn()
            action(QrcSocket.Action.Internal.OnMessage(event))
            // These are two separate updates, so the state is Event only between them and then
            // returns to Ready with the same socket.
            action(QrcSocket.Action.Internal.OnMessageDone(event))
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            closedBy(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            closedBy(webSocket)
        }
    }

    private fun closedBy(webSocket: WebSocket) {
        state.update {
            // Sockets are compared by identity, so a late close or failure from an old socket
            // leaves a newer socket's state alone. Whether the socket matches or not, a Closed
            // state stays Closed.
            if ((it as? QrcSocket.State.HasSocket)?.socket === webSocket) reduce(it, QrcSocket.Action.Internal.OnClosed) else it
        }
    }

    override fun action(action: QrcSocket.Action) {
        state.update { reduce(it, action) }
    }

    /**
     * OnOpened, OnMessage and OnMessageDone act only on the states they match and otherwise return
     * the state unchanged, so a callback arriving after Stop cannot bring a Closed state back.
     */
    private fun reduce(state: QrcSocket.State, action: QrcSocket.Action): QrcSocket.State = when (action) {
        is QrcSocket.Action.Start -> if (state is QrcSocket.State.Initial || state is QrcSocket.State.Closed) {
            // Start from any state other than Initial or Closed returns the state as it is, so a
            // second Start while a socket exists opens nothing.
            QrcSocket.State.Opening(httpClient.newWebSocket(Request.Builder().url(action.url).build(), listener))
        } else state
        is QrcSocket.Action.Stop -> {
            (state as? QrcSocket.State.HasSocket)?.socket?.close(1000, null)
            // Stop ends in Closed even when no socket is held. Code 1000 is the WebSocket
            // normal-closure code.
            QrcSocket.State.Closed
        }
        is QrcSocket.Action.Send -> {
            (state as? QrcSocket.State.HasSocket)?.socket?.send(action.event.toJSONObject().toString())
            // Send leaves the state unchanged; without a socket, the event is not sent at all.
            state
        }
        is QrcSocket.Action.Internal.OnOpened -> (state as? QrcSocket.State.Opening)?.let { QrcSocket.State.Ready(it.socket) } ?: state
        is QrcSocket.Action.Internal.OnMessage -> (state as? QrcSocket.State.HasSocket)?.let { QrcSocket.State.Event(action.event, it.socket) } ?: state
        is QrcSocket.Action.Internal.OnMessageDone -> (state as? QrcSocket.State.HasSocket)?.let { QrcSocket.State.Ready(it.socket) } ?: state
        is QrcSocket.Action.Internal.OnClosed -> QrcSocket.State.Closed
    }
}

/**
 * For Subscribe this builds {"type":"SUBSCRIBE","qrcSessionUuid":…}.
 */
private fun QrcSocket.EventOut.toJSONObject(): JSONObject = when (this) {
    is QrcSocket.EventOut.Subscribe -> JSONObject().put("type", "SUBSCRIBE").put("qrcSessionUuid", qrcSessionUuid)
}

/**
 * Any "type" outside the four known names becomes Error. An errorType outside the six known names
 * becomes Unknown with the "code" field, which optInt gives as 0 when it is missing or not a
 * number. Example: {"type":"ERROR","code":7} gives Error(Unknown(7), …).
 */
private fun JSONObject.toEventIn(): QrcSocket.EventIn = when (getString("type")) {
    "SUBSCRIBED" -> QrcSocket.EventIn.Subscribed(getString("qrcSessionUuid"))
    "SCANNED" -> QrcSocket.EventIn.Scanned
    "PROCESSED" -> QrcSocket.EventIn.Processed
    "COMPLETED" -> QrcSocket.EventIn.Completed(getString("ack"))
    else -> QrcSocket.EventIn.Error(
        when (getStringOrNull("errorType")) {
            "CAPTURE_ISSUE" -> QrcSocket.ErrorType.CaptureIssue
            "ILLEGAL_STATE" -> QrcSocket.ErrorType.IllegalState
            "FAILED_TO_HANDLE" -> QrcSocket.ErrorType.FailedToHandle
            "TIMEOUT" -> QrcSocket.ErrorType.Timeout
            "CANCELLED" -> QrcSocket.ErrorType.Cancelled
            "FAILED" -> QrcSocket.ErrorType.Failed
            else -> QrcSocket.ErrorType.Unknown(optInt("code"))
        },
        getStringOrNull("message")
    )
}
