/*
 * Public view of a QR-code payment transaction: its info, a cancel call, and a sealed set of
 * states that ends either Completed with a payment or Failed with a reason.
 */
package com.torlatro.sdk.feature.qrc.transaction

import com.torlatro.sdk.feature.qrc.model.QrcPayment

public sealed interface QrcTransaction {
    public val info: QrcTransactionInfo

    /**
     * toString returns only the fixed label, so a printed state never shows its payload or
     * payment.
     */
    public sealed class State(private val name: String) {

        public object Initial : QrcTransaction.State("Initial")
        public object Starting : QrcTransaction.State("Starting")
        public class QrCodePayload(public val payload: String) : QrcTransaction.State("QrCodePayload")
        public object Scanned : QrcTransaction.State("Scanned")
        public object Authorizing : QrcTransaction.State("Authorizing")
        public class Completed(public val payment: QrcPayment) : QrcTransaction.State("Completed")
        public class Failed(public val reason: QrcTransactionFailureReason) : QrcTransaction.State("Failed")

        override fun toString(): String {
            return name
        }
    }

    public fun cancel(): Unit

    public companion object
}
