package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import java.util.UUID

/** What a transaction and its state managers ask of a reader. */
sealed class TransactionCommand : ReaderCommand {
    /** Starts [transaction] on the reader, which enters TransactionStarted. */
    class Start(val transaction: TransactionInfo) : TransactionCommand()

    class Cancel(val id: UUID, val reason: TransactionFailureReason) : TransactionCommand()

    class Fail(val id: UUID, val reason: TransactionFailureReason) : TransactionCommand()

    class ShowMessage(val id: UUID, val text: String) : TransactionCommand()

    class ShowPrompt(val id: UUID, val prompt: ReaderPrompt) : TransactionCommand()

    class SelectInstallments(val id: UUID, val count: Int) : TransactionCommand()

    class FetchDescriptors(val id: UUID, val command: ByteArray) : TransactionCommand()

    class SignatureAccepted(val id: UUID) : TransactionCommand()

    /** The backend confirmed the approved payment. */
    class Confirmed(val id: UUID, val payload: Transaction.ResultPayload) : TransactionCommand()
}
