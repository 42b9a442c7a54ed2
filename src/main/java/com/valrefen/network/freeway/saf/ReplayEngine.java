package com.valrefen.network.freeway.saf;

import java.math.BigDecimal;
import java.util.List;

/**
 * Replays the stored offline transactions to Freeway and maintains the store. Every call returns
 * at once, without effect, while another one runs.
 */
public interface ReplayEngine {
    void performMaintenance(OfflineConfig offlineConfig);

    void playOfflineRequests(OfflineConfig config);

    /** Replays only the records with these offline request ids. */
    void playOfflineRequests(OfflineConfig config, Iterable<String> requestIdsToReplay);

    SafRequestRecord getReplayStatusById(String requestId);

    List<SafRequestRecord> getReplayableRecords(OfflineConfig config);

    List<String> getReplayableRequestIds(OfflineConfig config);

    SafMetadata getSafMetadata();

    SafRecordCounts getSafRecordCounts(OfflineConfig config);

    BigDecimal getMonetaryValue(MonetaryValueGroup group);

    MonetaryValueGroups getMonetaryValueGroups();
}
