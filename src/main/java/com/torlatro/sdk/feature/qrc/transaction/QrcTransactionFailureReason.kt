/*
 * Lists why a QR-code transaction can fail as a sealed hierarchy, so an exhaustive when must
 * handle every reason. Most reasons are singletons; only the two amount limits are classes
 * carrying data.
 */
package com.torlatro.sdk.feature.qrc.transaction

/**
 * toString returns only the label, so AboveMaximum and BelowMinimum print without their amount.
 * Callers must read amount directly.
 */
public sealed class QrcTransactionFailureReason(private val name: String) {
    public object CancelledByBuyer : QrcTransactionFailureReason("CancelledByBuyer")
    public object CancelledByMerchant : QrcTransactionFailureReason("CancelledByMerchant")

    public object Timeout : QrcTransactionFailureReason("Timeout")

    public object TechnicalError : QrcTransactionFailureReason("TechnicalError")
    public object NetworkError : QrcTransactionFailureReason("NetworkError")

    public object NotAuthenticated : QrcTransactionFailureReason("NotAuthenticated")

    public object ActivationNotCompleted : QrcTransactionFailureReason("ActivationNotCompleted")
    public object LocationFetchFailed : QrcTransactionFailureReason("LocationFetchFailed")

    public class AboveMaximum(public val amount: Long) : QrcTransactionFailureReason("AboveMaximum")
    public class BelowMinimum(public val amount: Long) : QrcTransactionFailureReason("BelowMinimum")

    public object ProductWithoutDescription : QrcTransactionFailureReason("ProductWithoutDescription")

    public object BackendError : QrcTransactionFailureReason("BackendError")
    public object SellerDataError : QrcTransactionFailureReason("SellerDataError")
    public object FeatureNotEnabled : QrcTransactionFailureReason("FeatureNotEnabled")

    override fun toString(): String {
        return name
    }
}
