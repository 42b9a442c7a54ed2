/*
 * Declares the contract for a pinpad transport that is driven by commands and observed through one
 * state value. Callers pass Connect, Send or Disconnect to command and read progress from state.
 * States holding an open PinpadSocket implement TouchTransportStateWithConnection, so code that
 * needs the socket can test for that interface instead of each class; Disconnected, Connecting,
 * Invalid and Disconnecting carry none. Sent, NotSent, Received and Timeout keep the CroneCommand,
 * so an outcome can be paired with the command that caused it.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

internal interface ReaderTouchV1Transport {

    sealed class Command {
        object Connect : Command() { override fun toString(): String { return "Connect" } }
        class Send(val command: CroneCommand, val hasResponse: Boolean = true, val timeout: Long = 3) : Command() {
            override fun toString(): String { return "Send ($command, $hasResponse, $timeout)" }
        }
        object Disconnect : Command() { override fun toString(): String { return "Disconnect" } }
    }

    /**
     * Each state's toString gives only its name and leaves out socket, command and flags, so
     * logged states don't show which command they concern.
     */
    sealed class State {
        object Disconnected : State() { override fun toString(): String { return "Disconnected" } }
        class Connecting(val needToDisconnect: Boolean) : State() { override fun toString(): String { return "Connecting" } }
        class Ready(override val socket: PinpadSocket) : State(), TouchTransportStateWithConnection {
            override fun toString(): String { return "Ready" }
        }

        class Sent(override val socket: PinpadSocket, val command: CroneCommand, val waitForResponse: Boolean, val timeout: Long) : State(), TouchTransportStateWithConnection {
            override fun toString(): String { return "Sent" }
        }

        class NotSent(override val socket: PinpadSocket, val command: CroneCommand) : State(), TouchTransportStateWithConnection {
            override fun toString(): String { return "NotSent" }
        }

        class Received(override val socket: PinpadSocket, val command: CroneCommand, val response: CroneCommand) : State(), TouchTransportStateWithConnection {
            override fun toString(): String { return "Received" }
        }

        class Timeout(override val socket: PinpadSocket, val command: CroneCommand) : State(), TouchTransportStateWithConnection {
            override fun toString(): String { return "Timeout" }
        }

        object Invalid : State() { override fun toString(): String { return "Invalid" } }
        object Disconnecting : State() { override fun toString(): String { return "Disconnecting" } }
        class DroppingConnection(override val socket: PinpadSocket) : State(), TouchTransportStateWithConnection {
            override fun toString(): String { return "DroppingConnection" }
        }
    }

    val state: com.torlatro.sdk.commons.state.State<State>

    fun command(command: Command)
}
