package com.valrefen.network.freeway.saf;

/**
 * What SaF maintenance removes: finished records and records given up, once older than the
 * configured number of days.
 */
public final class SafMaintenanceConfig {
    private final int daysToKeepFailedTransactions;

    private SafMaintenanceConfig(Builder builder) {
        this.daysToKeepFailedTransactions = builder.daysToKeepFailedTransactions;
    }

    public int getDaysToKeepFailedTransactions() {
        return daysToKeepFailedTransactions;
    }

    public static class Builder {
        private final int daysToKeepFailedTransactions;

        public Builder(OfflineConfig offlineConfig) {
            this.daysToKeepFailedTransactions = offlineConfig.getDaysToKeepFailedTransactions();
        }

        public SafMaintenanceConfig build() {
            return new SafMaintenanceConfig(this);
        }
    }
}
