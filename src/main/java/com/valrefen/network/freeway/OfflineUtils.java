package com.valrefen.network.freeway;

import com.valrefen.logger.Logger;
import com.valrefen.network.freeway.models.CardType;
import com.valrefen.network.freeway.saf.OfflineConfig;
import com.valrefen.network.freeway.saf.OfflineMessage;
import com.valrefen.network.freeway.saf.SafMetadata;
import com.valrefen.network.freeway.saf.SafRecordCounts;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Offline request ids and the store-and-forward rules that decide whether a transaction may be
 * approved offline.
 */
public final class OfflineUtils {
    /** Request ids made locally start with this, so follow-ons can tell them from Freeway's. */
    private static final String SAF_REQUEST_ID_PREFIX = "SAF";
    /** The reason code of an offline approval. */
    static final int OFFLINE_APPROVAL_CODE = 3021;

    private OfflineUtils() {
    }

    public static String createOfflineRequestId() {
        return SAF_REQUEST_ID_PREFIX + UUID.randomUUID().toString().replace("-", "").toUpperCase(java.util.Locale.US);
    }

    public static boolean isSafRequestId(String requestId) {
        return requestId != null && requestId.startsWith(SAF_REQUEST_ID_PREFIX);
    }

    /** A response made locally, not by Freeway. */
    public static boolean isOfflineRequest(TransactionResponse response) {
        return response != null && isSafRequestId(response.requestId());
    }

    /**
     * An ACCEPT with the offline approval code; a null id gets a new offline request id.
     */
    public static TransactionResponse createOfflineApprovalResponse(TransactionRequest request, String offlineRequestId) {
        return TransactionResponse.builder()
                .decision("ACCEPT")
                .reasonCode(OFFLINE_APPROVAL_CODE)
                .requestId(offlineRequestId != null ? offlineRequestId : createOfflineRequestId())
                .build();
    }

    /**
     * A transaction may be approved offline when store-and-forward is configured, EBT cards are
     * allowed offline if it is one, its amount is within the floor limit, the stored records and
     * their total stay within the limits (-1: no limit), and the last successful online request is
     * recent enough.
     */
    public static OfflineMessage shouldSaveOffline(TransactionRequest request,
                                                   OfflineConfig config,
                                                   SafMetadata safMetadata,
                                                   SafRecordCounts safRecordCounts,
                                                   BigDecimal offlineTransactionAmount,
                                                   Logger logger) {
        OfflineMessage message = checkOfflineRules(request, config, safMetadata, safRecordCounts, offlineTransactionAmount);
        if (logger != null && !message.shouldSaveOffline()) {
            logger.i("Cannot approve offline: " + message.getMessage());
        }
        return message;
    }

    private static OfflineMessage checkOfflineRules(TransactionRequest request,
                                                    OfflineConfig config,
                                                    SafMetadata safMetadata,
                                                    SafRecordCounts safRecordCounts,
                                                    BigDecimal offlineTransactionAmount) {
        if (config == null) {
            return OfflineMessage.errorMessage("Store and forward is not configured");
        }
        if (request.card() != null && !config.isEbtOffline()
                && (request.card().cardType() == CardType.EBT_CASH || request.card().cardType() == CardType.EBT_FOOD)) {
            return OfflineMessage.errorMessage("EBT transactions cannot be approved offline");
        }
        BigDecimal amount = request.purchaseTotals() != null && request.purchaseTotals().chargeAmount != null
                ? request.purchaseTotals().chargeAmount : BigDecimal.ZERO;
        if (amount.compareTo(BigDecimal.valueOf(config.getPosFloorLimit())) > 0) {
            return OfflineMessage.errorMessage("Amount exceeds the offline floor limit");
        }
        if (config.getMaxOfflineCount() != -1 && safRecordCounts != null
                && safRecordCounts.getPendingReplay() + safRecordCounts.getReplayOffline() >= config.getMaxOfflineCount()) {
            return OfflineMessage.errorMessage("Maximum number of offline transactions reached");
        }
        BigDecimal maxDollars = config.getMaxOfflineDollars();
        if (maxDollars != null && maxDollars.compareTo(BigDecimal.valueOf(-1)) != 0) {
            BigDecimal stored = offlineTransactionAmount != null ? offlineTransactionAmount : BigDecimal.ZERO;
            if (stored.add(amount).compareTo(maxDollars) > 0) {
                return OfflineMessage.errorMessage("Maximum offline amount reached");
            }
        }
        if (safMetadata != null && safMetadata.getLastSuccessfulOnlineRequestTimestamp() > 0
                && System.currentTimeMillis() - safMetadata.getLastSuccessfulOnlineRequestTimestamp()
                > TimeUnit.DAYS.toMillis(config.getMaxDaysAllowedOffline())) {
            return OfflineMessage.errorMessage("Maximum days allowed offline exceeded");
        }
        return OfflineMessage.successMessage();
    }
}
