/*
 * Holds the settings for storing transactions offline and replaying them, read from and written to
 * XML by Simple XML, with every field starting from a constant default. Six of the integer
 * settings have allowed ranges and pass through limitValue twice: the Builder setters clamp on the
 * way in, and the getters clamp again on the way out, so values read straight from XML are also
 * brought into range. Clamping logs through the optional Logger, which is never part of the XML.
 * Builder.build copies every value into a new config, and toBuilder feeds the current values back
 * through the same clamping setters.
 */
package com.valrefen.network.freeway.saf;

import com.valrefen.logger.Logger;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Transient;

@Root(strict = false)
public class OfflineConfig {
    /**
     * These are inclusive bounds passed to limitValue: a value equal to a bound is kept, and only
     * values strictly outside the range are replaced by the bound.
     */
    public static final int MAXIMUM_REPLAY_TIMER = 60;
    public static final int MINIMUM_REPLAY_TIMER = 5;
    public static final int MAXIMUM_FAILURE_REPLAY = 60;
    public static final int MINIMUM_FAILURE_REPLAY = 5;
    public static final int MINIMUM_DECLINE_REPLAY_TIMER = 5;
    /**
     * With Integer.MAX_VALUE as the top, an int declineReplayTimer can never exceed it, so only
     * the lower bound of 5 ever takes effect.
     */
    public static final int MAXIMUM_DECLINE_REPLAY_TIMER = Integer.MAX_VALUE;
    public static final int MAXIMUM_DAYS_OFFLINE_VALUE = 60;
    public static final int MINIMUM_DAYS_OFFLINE_VALUE = 1;
    public static final int MAXIMUM_FORCE_OFFLINE_COUNT = 10;
    public static final int MINIMUM_FORCE_OFFLINE_COUNT = 1;
    public static final int MINIMUM_DECLINE_RETRY_COUNT = 1;
    public static final int MAXIMUM_DECLINE_RETRY_COUNT = 10;

    /**
     * These defaults are shared by the field initializers and both Builder constructors, so a
     * default changed here applies to all three.
     */
    private static final int REPLAY_FREQUENCY_DEFAULT = 10;
    private static final int RETRY_COUNT_DEFAULT = 100;
    private static final int DECLINE_RETRY_COUNT_DEFAULT = 5;
    /**
     * Default for maxOfflineDollarAmount; the builder setter and the getter pass it through with
     * no range check.
     */
    private static final BigDecimal MAX_OFFLINE_DOLLAR_AMOUNT = new BigDecimal(-1);
    /**
     * This empty list is only the template for the default. Every config and every Builder gets
     * its own copy, so adding to one default config changes no other.
     */
    private static final ArrayList<MonetaryValueGroup> MONETARY_VALUE_GROUPS = new ArrayList<>();
    public static final int REPLAY_COUNT_DEFAULT = 500;
    private static final int DAYS_TO_KEEP_FAILED_DEFAULT = 30;
    private static final int DECLINE_REPLAY_DEFAULT = 1440;
    private static final int FLOOR_LIMIT_DEFAULT = 150;
    private static final int REVERSAL_QUEUE_RETRY_LIMIT_DEFAULT = 3;
    private static final boolean DECLINE_REPLAY_FORCE_KEYED_DEFAULT = true;
    private static final int DECLINE_REPLAY_FORCE_KEYED_COUNT_DEFAULT = 2;
    private static final boolean FORCE_OFFLINE = true;
    private static final int FORCE_OFFLINE_TRANSACTION_COUNT = 3;
    private static final int MINIMUM_REQUIRED_MEGABYTES = 128;
    private static final boolean EBT_OFFLINE = false;
    private static final boolean REMOVE_RECORDS_THAT_HAVE_REACHED_RETRY_COUNT = false;

    private static final int MAX_DAYS_ALLOWED_OFFLINE_DEFAULT = 30;

    /**
     * Default for maxOfflineRecords; getMaxOfflineCount hands it back unchanged, so callers see -1
     * when no value was set.
     */
    private static final int MAX_OFFLINE_RECORDS_NOT_SET = -1;

    @Element
    private int replayFrequency = REPLAY_FREQUENCY_DEFAULT;

    @Element
    private int retryCount = RETRY_COUNT_DEFAULT;

    @Element
    private int declineRetryCount = DECLINE_RETRY_COUNT_DEFAULT;

    @Element
    private int replayCount = REPLAY_COUNT_DEFAULT;

    @Element
    private int daysToKeepFailedTransactions = DAYS_TO_KEEP_FAILED_DEFAULT;

    /**
     * Defaults to MINIMUM_REPLAY_TIMER rather than MINIMUM_FAILURE_REPLAY; both are 5, so the
     * default sits on the lower bound of its own range.
     */
    @Element
    private int failureReplayTimer = MINIMUM_REPLAY_TIMER;

    @Element
    private int declineReplayTimer = DECLINE_REPLAY_DEFAULT;

    @Element
    private int posFloorLimit = FLOOR_LIMIT_DEFAULT;

    @Element
    private int reversalQueueRetryLimit = REVERSAL_QUEUE_RETRY_LIMIT_DEFAULT;

    @Element
    private boolean declineReplayForceKeyed = DECLINE_REPLAY_FORCE_KEYED_DEFAULT;

    @Element
    private int declineReplayForceKeyedCount = DECLINE_REPLAY_FORCE_KEYED_COUNT_DEFAULT;

    @Element
    private int maxDaysAllowedOffline = MAX_DAYS_ALLOWED_OFFLINE_DEFAULT;

    @Element
    private int minimumRequiredMegabytes = MINIMUM_REQUIRED_MEGABYTES;

    @Element
    private boolean removeRecordsThatReachedRetryCount = REMOVE_RECORDS_THAT_HAVE_REACHED_RETRY_COUNT;

    @Element
    private int maxOfflineRecords = MAX_OFFLINE_RECORDS_NOT_SET;

    @Element
    private int replayTimerInMinutes = MINIMUM_REPLAY_TIMER;

    @Element
    private BigDecimal maxOfflineDollarAmount = MAX_OFFLINE_DOLLAR_AMOUNT;

    /**
     * The only element here that may be absent from the XML.
     */
    @ElementList(type = MonetaryValueGroup.class, required = false)
    private ArrayList<MonetaryValueGroup> monetaryValueGroups = new ArrayList<>(MONETARY_VALUE_GROUPS);

    @Element
    private boolean forceOffline = FORCE_OFFLINE;

    @Element
    private int forceOfflineTransactionCount = FORCE_OFFLINE_TRANSACTION_COUNT;

    @Element
    private boolean ebtOffline = EBT_OFFLINE;

    /**
     * Not serialized, so a config read from XML has no logger until setLogger is called; with
     * none, clamping still happens but nothing is logged.
     */
    @Transient
    private Logger logger;

    /**
     * Leaves the logger null and gives Simple XML the no-argument constructor it needs to create
     * instances while reading.
     */
    @Deprecated
    public OfflineConfig() {
    }

    public OfflineConfig(Logger logger) {
        this.logger = logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public int getReplayFrequency() {
        return replayFrequency;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Clamps the stored value to 1..10 on each call without writing it back, so a stored 0 reads
     * as 1 and logs the less-than message every time.
     */
    public int getDeclineRetryCount() {
        return limitValue(
                declineRetryCount,
                MINIMUM_DECLINE_RETRY_COUNT,
                MAXIMUM_DECLINE_RETRY_COUNT,
                "OfflineConfig.declineRetryCount is less than the minimum required time, so defaulting to the minimum " + MINIMUM_DECLINE_RETRY_COUNT,
                "OfflineConfig.declineRetryCount is greater than the maximum required time, so defaulting to the maximum " + MAXIMUM_DECLINE_RETRY_COUNT,
                logger
        );
    }

    public int getReplayCount() {
        return replayCount;
    }

    public int getDaysToKeepFailedTransactions() {
        return daysToKeepFailedTransactions;
    }

    /**
     * Range is 5..60; a stored 3 returns 5 and logs the less-than message.
     */
    public int getFailureReplayTimer() {
        return limitValue(
                failureReplayTimer,
                MINIMUM_FAILURE_REPLAY,
                MAXIMUM_FAILURE_REPLAY,
                "OfflineConfig.failureReplayTimer is less than the minimum required time, so defaulting to the minimum " + MINIMUM_FAILURE_REPLAY,
                "OfflineConfig.failureReplayTimer is greater than the maximum required time, so defaulting to the maximum " + MAXIMUM_FAILURE_REPLAY,
                logger
        );
    }

    /**
     * Example: a stored 2 returns 5 and logs, while the default 1440 passes through unchanged.
     */
    public int getDeclineReplayTimer() {
        return limitValue(
                declineReplayTimer,
                MINIMUM_DECLINE_REPLAY_TIMER,
                MAXIMUM_DECLINE_REPLAY_TIMER,
                "OfflineConfig.declineReplayTimer is less than the minimum required time, so defaulting to the minimum " + MINIMUM_DECLINE_REPLAY_TIMER,
                "OfflineConfig.declineReplayTimer is greater than the maximum required time, so defaulting to the maximum " + MAXIMUM_DECLINE_REPLAY_TIMER,
                logger
        );
    }

    public int getPosFloorLimit() {
        return posFloorLimit;
    }

    public int getReversalQueueRetryLimit() {
        return reversalQueueRetryLimit;
    }

    /**
     * Reads declineReplayForceKeyed; the Builder sets it through onDeclineReplayForceKeyed.
     */
    public boolean onDeclineReplayForceKeyed() {
        return declineReplayForceKeyed;
    }

    public int getDeclineReplayForceKeyedCount() {
        return declineReplayForceKeyedCount;
    }

    public int getMinimumRequiredMegabytes() {
        return minimumRequiredMegabytes;
    }

    /**
     * Returns maxOfflineRecords under a different name, with no range check.
     */
    public int getMaxOfflineCount() {
        return maxOfflineRecords;
    }

    /**
     * A stored 75 returns 60 and logs the greater-than message. The field keeps 75, so toBuilder
     * carries it on and the Builder setter clamps it there.
     */
    public int getReplayTimerInMinutes() {
        return limitValue(
                replayTimerInMinutes,
                MINIMUM_REPLAY_TIMER,
                MAXIMUM_REPLAY_TIMER,
                "OfflineConfig.replayTimerInMinutes is less than the minimum required time, so defaulting to the minimum " + MINIMUM_REPLAY_TIMER,
                "OfflineConfig.replayTimerInMinutes is greater than the maximum required time, so defaulting to the maximum " + MAXIMUM_REPLAY_TIMER,
                logger
        );
    }

    /**
     * Sets the logger to the new one
     *
     * @param logger The new logger to use
     * @return int The replay timer in minutes
     * @deprecated Use {@link #setLogger(Logger)} to set the logger for the configuration
     */
    @Deprecated
    public int getReplayTimerInMinutes(Logger logger) {
        // A null argument keeps the current logger; any other argument replaces it for all later
        // calls on this config, not just this one.
        if (logger != null) {
            this.logger = logger;
        }
        return getReplayTimerInMinutes();
    }

    public BigDecimal getMaxOfflineDollars() {
        return this.maxOfflineDollarAmount;
    }

    /**
     * This returns the stored list itself, not a copy.
     */
    public ArrayList<MonetaryValueGroup> getMonetaryValueGroups() {
        return this.monetaryValueGroups;
    }

    /**
     * Range is 1..60 days; the default of 30 lies inside it.
     */
    public int getMaxDaysAllowedOffline() {
        return limitValue(
                maxDaysAllowedOffline,
                MINIMUM_DAYS_OFFLINE_VALUE,
                MAXIMUM_DAYS_OFFLINE_VALUE,
                "Max Days Offline is less than minimum, changed to minimum " + MINIMUM_DAYS_OFFLINE_VALUE,
                "Max Days Offline is greater than maximum, changed to maximum " + MAXIMUM_DAYS_OFFLINE_VALUE,
                logger
        );
    }

    /**
     * Sets the logger to the new one
     *
     * @param logger The new logger to use
     * @return int The Maximum days allowed offline
     * @deprecated Use {@link #setLogger(Logger)} to set the logger for the configuration
     */
    @Deprecated
    public int getMaxDaysAllowedOffline(Logger logger) {
        // Same logger swap as the deprecated getReplayTimerInMinutes(Logger).
        if (logger != null) {
            this.logger = logger;
        }
        return getMaxDaysAllowedOffline();
    }

    public boolean getForceOffline() {
        return forceOffline;
    }

    /**
     * Range is 1..10; the default of 3 lies inside it.
     */
    public int getForceOfflineTransactionCount() {
        return limitValue(
                forceOfflineTransactionCount,
                MINIMUM_FORCE_OFFLINE_COUNT,
                MAXIMUM_FORCE_OFFLINE_COUNT,
                "Force Offline Count is less than minimum, changed to minimum " + MINIMUM_FORCE_OFFLINE_COUNT,
                "Force Offline Count is greater than maximum, changed to maximum " + MAXIMUM_FORCE_OFFLINE_COUNT,
                logger
        );
    }

    /**
     * Sets the logger to the new one
     *
     * @param logger The new logger to use
     * @return int The force offline transaction count
     * @deprecated Use {@link #setLogger(Logger)} to set the logger for the configuration
     */
    @Deprecated
    public int getForceOfflineTransactionCount(Logger logger) {
        // Same logger swap as the deprecated getReplayTimerInMinutes(Logger).
        if (logger != null) {
            this.logger = logger;
        }
        return getForceOfflineTransactionCount();
    }

    public boolean shouldRemoveRecordsThatReachedRetryCount() {
        return removeRecordsThatReachedRetryCount;
    }

    public boolean isEbtOffline() {
        return ebtOffline;
    }

    /**
     * Also stores the given logger on this config, so later getter calls on this config log
     * through it as well, and the builder then takes it over.
     */
    public Builder toBuilder(Logger logger) {
        this.logger = logger;
        return toBuilder();
    }

    /**
     * Seeds the builder with this config's logger before any setter runs, so the clamping setters
     * log through it. The list is passed as the same object, so the builder and any config it
     * builds share it with this one.
     */
    public Builder toBuilder() {
        return new Builder(logger)
                .replayFrequency(replayFrequency)
                .retryCount(retryCount)
                .declineRetryCount(declineRetryCount)
                .replayCount(replayCount)
                .daysToKeepFailedTransactions(daysToKeepFailedTransactions)
                .failureReplayTimer(failureReplayTimer)
                .declineReplayTimer(declineReplayTimer)
                .posFloorLimit(posFloorLimit)
                .reversalQueueRetryLimit(reversalQueueRetryLimit)
                .onDeclineReplayForceKeyed(declineReplayForceKeyed)
                .declineReplayForceKeyedCount(declineReplayForceKeyedCount)
                .maxDaysAllowedOffline(maxDaysAllowedOffline)
                .minimumRequiredMegabytes(minimumRequiredMegabytes)
                .removeRecordsThatReachedRetryCount(removeRecordsThatReachedRetryCount)
                .maxOfflineRecords(maxOfflineRecords)
                .replayTimerInMinutes(replayTimerInMinutes)
                .monetaryValueGroups(monetaryValueGroups)
                .maxOfflineDollarAmount(maxOfflineDollarAmount)
                .forceOffline(forceOffline)
                .forceOfflineTransactionCount(forceOfflineTransactionCount)
                .ebtOffline(ebtOffline);
    }

    /**
     * Checks the maximum before the minimum and logs only the message for the bound that was
     * crossed. Value, minimum and maximum must be non-null, which holds here because every caller
     * passes autoboxed ints.
     */
    private static <T extends Comparable<T>> T limitValue(
            T value,
            T minimum,
            T maximum,
            String lessThanMessage,
            String greaterThanMessage,
            Logger logger
    ) {
        if (value.compareTo(maximum) > 0) {
            if (logger != null) {
                logger.e(greaterThanMessage);
            }
            return maximum;
        } else if (value.compareTo(minimum) < 0) {
            if (logger != null) {
                logger.e(lessThanMessage);
            }
            return minimum;
        }
        // Reached when minimum <= value <= maximum; for example, 5 in 1..10 comes back as 5.
        return value;
    }

    /**
     * Gathers values in its own fields and copies them into a new OfflineConfig on build. The
     * logger must be given at construction, because the clamping setters log as they run, long
     * before build.
     */
    @SuppressWarnings("unused")
    public static final class Builder {
        private int replayFrequency;
        private int retryCount;
        private int declineRetryCount;
        private int replayCount;
        private int daysToKeepFailedTransactions;
        private int failureReplayTimer;
        private int declineReplayTimer;
        private int posFloorLimit;
        private int reversalQueueRetryLimit;
        private boolean declineReplayForceKeyed;
        private int declineReplayForceKeyedCount;
        private int maxDaysAllowedOffline;
        private int minimumRequiredMegabytes;
        private boolean removeRecordsThatReachedRetryCount;
        private int maxOfflineRecords;
        private int replayTimerInMinutes;
        private BigDecimal maxOfflineDollarAmount;
        private ArrayList<MonetaryValueGroup> monetaryValueGroups;
        private boolean forceOffline;
        private int forceOfflineTransactionCount;
        private boolean ebtOffline;

        private Logger logger;

        /**
         * With no logger, out-of-range values are still clamped by the setters but nothing is
         * logged, and the built config also has no logger.
         */
        @Deprecated
        public Builder() {
            replayFrequency = REPLAY_FREQUENCY_DEFAULT;
            retryCount = RETRY_COUNT_DEFAULT;
            declineRetryCount = DECLINE_RETRY_COUNT_DEFAULT;
            replayCount = REPLAY_COUNT_DEFAULT;
            daysToKeepFailedTransactions = DAYS_TO_KEEP_FAILED_DEFAULT;
            failureReplayTimer = MINIMUM_REPLAY_TIMER;
            declineReplayTimer = DECLINE_REPLAY_DEFAULT;
            posFloorLimit = FLOOR_LIMIT_DEFAULT;
            reversalQueueRetryLimit = REVERSAL_QUEUE_RETRY_LIMIT_DEFAULT;
            declineReplayForceKeyed = DECLINE_REPLAY_FORCE_KEYED_DEFAULT;
            declineReplayForceKeyedCount = DECLINE_REPLAY_FORCE_KEYED_COUNT_DEFAULT;
            maxDaysAllowedOffline = MAX_DAYS_ALLOWED_OFFLINE_DEFAULT;
            minimumRequiredMegabytes = MINIMUM_REQUIRED_MEGABYTES;
            removeRecordsThatReachedRetryCount = REMOVE_RECORDS_THAT_HAVE_REACHED_RETRY_COUNT;
            maxOfflineRecords = MAX_OFFLINE_RECORDS_NOT_SET;
            replayTimerInMinutes = MINIMUM_REPLAY_TIMER;
            maxOfflineDollarAmount = MAX_OFFLINE_DOLLAR_AMOUNT;
            monetaryValueGroups = new ArrayList<>(MONETARY_VALUE_GROUPS);
            forceOffline = FORCE_OFFLINE;
            forceOfflineTransactionCount = FORCE_OFFLINE_TRANSACTION_COUNT;
            ebtOffline = EBT_OFFLINE;
        }

        /**
         * Sets the same defaults as the no-argument form, plus the logger. The two lists of
         * defaults must be kept alike, along with the field initializers in OfflineConfig.
         */
        public Builder(Logger logger) {
            replayFrequency = REPLAY_FREQUENCY_DEFAULT;
            retryCount = RETRY_COUNT_DEFAULT;
            declineRetryCount = DECLINE_RETRY_COUNT_DEFAULT;
            replayCount = REPLAY_COUNT_DEFAULT;
            daysToKeepFailedTransactions = DAYS_TO_KEEP_FAILED_DEFAULT;
            failureReplayTimer = MINIMUM_REPLAY_TIMER;
            declineReplayTimer = DECLINE_REPLAY_DEFAULT;
            posFloorLimit = FLOOR_LIMIT_DEFAULT;
            reversalQueueRetryLimit = REVERSAL_QUEUE_RETRY_LIMIT_DEFAULT;
            declineReplayForceKeyed = DECLINE_REPLAY_FORCE_KEYED_DEFAULT;
            declineReplayForceKeyedCount = DECLINE_REPLAY_FORCE_KEYED_COUNT_DEFAULT;
            maxDaysAllowedOffline = MAX_DAYS_ALLOWED_OFFLINE_DEFAULT;
            minimumRequiredMegabytes = MINIMUM_REQUIRED_MEGABYTES;
            removeRecordsThatReachedRetryCount = REMOVE_RECORDS_THAT_HAVE_REACHED_RETRY_COUNT;
            maxOfflineRecords = MAX_OFFLINE_RECORDS_NOT_SET;
            replayTimerInMinutes = MINIMUM_REPLAY_TIMER;
            maxOfflineDollarAmount = MAX_OFFLINE_DOLLAR_AMOUNT;
            monetaryValueGroups = new ArrayList<>(MONETARY_VALUE_GROUPS);
            forceOffline = FORCE_OFFLINE;
            forceOfflineTransactionCount = FORCE_OFFLINE_TRANSACTION_COUNT;
            ebtOffline = EBT_OFFLINE;
            this.logger = logger;
        }

        public Builder replayFrequency(int replayFrequency) {
            this.replayFrequency = replayFrequency;
            return this;
        }

        public Builder retryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        /**
         * Clamped at set time; for example, declineRetryCount(15) stores 10 and logs the
         * greater-than message.
         */
        public Builder declineRetryCount(int declineRetryCount) {
            this.declineRetryCount = limitValue(
                    declineRetryCount,
                    MINIMUM_DECLINE_RETRY_COUNT,
                    MAXIMUM_DECLINE_RETRY_COUNT,
                    "OfflineConfig.declineRetryCount is less than the minimum required time, so defaulting to the minimum " + MINIMUM_DECLINE_RETRY_COUNT,
                    "OfflineConfig.declineRetryCount is greater than the maximum required time, so defaulting to the maximum " + MAXIMUM_DECLINE_RETRY_COUNT,
                    logger
            );
            return this;
        }

        public Builder replayCount(int replayCount) {
            this.replayCount = replayCount;
            return this;
        }

        public Builder daysToKeepFailedTransactions(int daysToKeepFailedTransactions) {
            this.daysToKeepFailedTransactions = daysToKeepFailedTransactions;
            return this;
        }

        public Builder failureReplayTimer(int failureReplayTimer) {
            this.failureReplayTimer = limitValue(
                    failureReplayTimer,
                    MINIMUM_FAILURE_REPLAY,
                    MAXIMUM_FAILURE_REPLAY,
                    "OfflineConfig.failureReplayTimer is less than the minimum required time, so defaulting to the minimum " + MINIMUM_FAILURE_REPLAY,
                    "OfflineConfig.failureReplayTimer is greater than the maximum required time, so defaulting to the maximum " + MAXIMUM_FAILURE_REPLAY,
                    logger
            );
            return this;
        }

        /**
         * Only the lower bound can act: declineReplayTimer(1) stores 5 and logs.
         */
        public Builder declineReplayTimer(int declineReplayTimer) {
            this.declineReplayTimer = limitValue(
                    declineReplayTimer,
                    MINIMUM_DECLINE_REPLAY_TIMER,
                    MAXIMUM_DECLINE_REPLAY_TIMER,
                    "OfflineConfig.declineReplayTimer is less than the minimum required time, so defaulting to the minimum " + MINIMUM_DECLINE_REPLAY_TIMER,
                    "OfflineConfig.declineReplayTimer is greater than the maximum required time, so defaulting to the maximum " + MAXIMUM_DECLINE_REPLAY_TIMER,
                    logger
            );
            return this;
        }

        public Builder posFloorLimit(int posFloorLimit) {
            this.posFloorLimit = posFloorLimit;
            return this;
        }

        public Builder reversalQueueRetryLimit(int reversalQueueRetryLimit) {
            this.reversalQueueRetryLimit = reversalQueueRetryLimit;
            return this;
        }

        public Builder onDeclineReplayForceKeyed(boolean declineReplayForceKeyed) {
            this.declineReplayForceKeyed = declineReplayForceKeyed;
            return this;
        }

        public Builder declineReplayForceKeyedCount(int declineReplayForceKeyedCount) {
            this.declineReplayForceKeyedCount = declineReplayForceKeyedCount;
            return this;
        }

        /**
         * maxDaysAllowedOffline(0) stores 1, and maxDaysAllowedOffline(90) stores 60.
         */
        public Builder maxDaysAllowedOffline(int maxDaysAllowedOffline) {
            this.maxDaysAllowedOffline = limitValue(
                    maxDaysAllowedOffline,
                    MINIMUM_DAYS_OFFLINE_VALUE,
                    MAXIMUM_DAYS_OFFLINE_VALUE,
                    "Max Days Offline is less than minimum, changed to minimum " + MINIMUM_DAYS_OFFLINE_VALUE,
                    "Max Days Offline is greater than maximum, changed to maximum " + MAXIMUM_DAYS_OFFLINE_VALUE,
                    logger
            );
            return this;
        }

        public Builder minimumRequiredMegabytes(int minimumRequiredMegabytes) {
            this.minimumRequiredMegabytes = minimumRequiredMegabytes;
            return this;
        }

        public Builder removeRecordsThatReachedRetryCount(boolean removeRecordsThatReachedRetryCount) {
            this.removeRecordsThatReachedRetryCount = removeRecordsThatReachedRetryCount;
            return this;
        }

        public Builder maxOfflineRecords(int maxOfflineRecords) {
            this.maxOfflineRecords = maxOfflineRecords;
            return this;
        }

        /**
         * Uses the same 5..60 range as the getter, so a value stored here passes the getter
         * unchanged.
         */
        public Builder replayTimerInMinutes(int replayTimerInMinutes) {
            this.replayTimerInMinutes = limitValue(
                    replayTimerInMinutes,
                    MINIMUM_REPLAY_TIMER,
                    MAXIMUM_REPLAY_TIMER,
                    "OfflineConfig.replayTimerInMinutes is less than the minimum required time, so defaulting to the minimum " + MINIMUM_REPLAY_TIMER,
                    "OfflineConfig.replayTimerInMinutes is greater than the maximum required time, so defaulting to the maximum " + MAXIMUM_REPLAY_TIMER,
                    logger
            );
            return this;
        }

        /**
         * Taken as given, with no range check; the default is -1.
         */
        public Builder maxOfflineDollarAmount(BigDecimal maxOfflineDollarAmount) {
            this.maxOfflineDollarAmount = maxOfflineDollarAmount;
            return this;
        }

        /**
         * Keeps the reference, not a copy. Null is accepted and passed on to the built config,
         * whose getter then returns null.
         */
        public Builder monetaryValueGroups(ArrayList<MonetaryValueGroup> monetaryValueGroups) {
            this.monetaryValueGroups = monetaryValueGroups;
            return this;
        }

        public Builder forceOffline(boolean forceOffline) {
            this.forceOffline = forceOffline;
            return this;
        }

        /**
         * forceOfflineTransactionCount(0) stores 1 and logs the less-than message.
         */
        public Builder forceOfflineTransactionCount(int forceOfflineTransactionCount) {
            this.forceOfflineTransactionCount = limitValue(
                    forceOfflineTransactionCount,
                    MINIMUM_FORCE_OFFLINE_COUNT,
                    MAXIMUM_FORCE_OFFLINE_COUNT,
                    "Force Offline Count is less than minimum, changed to minimum " + MINIMUM_FORCE_OFFLINE_COUNT,
                    "Force Offline Count is greater than maximum, changed to maximum " + MAXIMUM_FORCE_OFFLINE_COUNT,
                    logger
            );
            return this;
        }

        public Builder ebtOffline(boolean ebtOffline) {
            this.ebtOffline = ebtOffline;
            return this;
        }

        /**
         * Writes straight to the fields, bypassing the getters, so no clamping happens here; the
         * six ranged values were already clamped by their setters.
         */
        public OfflineConfig build() {
            OfflineConfig offlineConfig = new OfflineConfig(logger);
            offlineConfig.declineReplayTimer = declineReplayTimer;
            offlineConfig.failureReplayTimer = failureReplayTimer;
            offlineConfig.daysToKeepFailedTransactions = daysToKeepFailedTransactions;
            offlineConfig.replayFrequency = replayFrequency;
            offlineConfig.retryCount = retryCount;
            offlineConfig.declineRetryCount = declineRetryCount;
            offlineConfig.replayCount = replayCount;
            offlineConfig.posFloorLimit = posFloorLimit;
            offlineConfig.reversalQueueRetryLimit = reversalQueueRetryLimit;
            offlineConfig.declineReplayForceKeyed = declineReplayForceKeyed;
            offlineConfig.declineReplayForceKeyedCount = declineReplayForceKeyedCount;
            offlineConfig.maxDaysAllowedOffline = maxDaysAllowedOffline;
            offlineConfig.minimumRequiredMegabytes = minimumRequiredMegabytes;
            offlineConfig.removeRecordsThatReachedRetryCount = removeRecordsThatReachedRetryCount;
            offlineConfig.maxOfflineRecords = maxOfflineRecords;
            offlineConfig.replayTimerInMinutes = replayTimerInMinutes;
            offlineConfig.maxOfflineDollarAmount = maxOfflineDollarAmount;
            // Every config built from this builder gets this same list object, so two build calls
            // share one list.
            offlineConfig.monetaryValueGroups = monetaryValueGroups;
            offlineConfig.forceOffline = forceOffline;
            offlineConfig.forceOfflineTransactionCount = forceOfflineTransactionCount;
            offlineConfig.ebtOffline = ebtOffline;
            return offlineConfig;
        }
    }
}
