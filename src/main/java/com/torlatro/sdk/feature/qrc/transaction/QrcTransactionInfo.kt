/*
 * Describes a QR transaction publicly by its id, checkout and optional reference. Code inside the
 * module also sees its currency and organization through the internal subinterface, which the data
 * class implements.
 */
package com.torlatro.sdk.feature.qrc.transaction

import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import java.util.Currency
import java.util.UUID

/** What a QR transaction is for. */
public interface QrcTransactionInfo {
    public val id: UUID
    public val checkout: QrcCheckout
    public val reference: String?
}

/**
 * Callers outside the module see only QrcTransactionInfo, without these two fields.
 */
internal interface QrcTransactionInfoInternal : QrcTransactionInfo {
    val currency: Currency
    val organization: String
}

internal data class QrcTransactionInfoInternalImpl(
    override val id: UUID,
    override val currency: Currency,
    override val organization: String,
    override val checkout: QrcCheckout,
    override val reference: String?
) : QrcTransactionInfoInternal
