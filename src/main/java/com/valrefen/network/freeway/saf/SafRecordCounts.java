/*
 * Holds five replay-related record tallies as an immutable snapshot. The constructor is private
 * and copies from Builder, so instances come only from Builder.build. A count left unset stays at
 * the int default of zero, and no value is checked, so negative numbers pass through.
 */
package com.valrefen.network.freeway.saf;

public class SafRecordCounts
{
    private final int pendingReplay;
    private final int replayComplete;
    private final int replayIncomplete;
    private final int replayOffline;
    private final int replayIneligible;

    public int getPendingReplay() {
        return pendingReplay;
    }

    public int getReplayComplete() {
        return replayComplete;
    }

    public int getReplayIncomplete() {
        return replayIncomplete;
    }

    public int getReplayOffline() {
        return replayOffline;
    }

    public int getReplayIneligible() {
        return replayIneligible;
    }

    /**
     * Reads the builder's private fields directly, which is allowed because Builder is nested.
     * Later builder changes do not alter this object.
     */
    private SafRecordCounts(Builder builder)
    {
        pendingReplay = builder.pendingReplay;
        replayComplete = builder.replayComplete;
        replayIncomplete = builder.replayIncomplete;
        replayOffline = builder.replayOffline;
        replayIneligible = builder.replayIneligible;
    }

    public static class Builder
    {
        private int pendingReplay;
        private int replayComplete;
        private int replayIncomplete;
        private int replayOffline;
        private int replayIneligible;

        public Builder pendingReplay(int pendingReplay){
            this.pendingReplay = pendingReplay;
            return this;
        }

        public Builder replayComplete(int replayComplete){
            this.replayComplete = replayComplete;
            return this;
        }

        public Builder replayIncomplete(int replayIncomplete){
            this.replayIncomplete = replayIncomplete;
            return this;
        }

        public Builder replayOffline(int replayOffline){
            this.replayOffline = replayOffline;
            return this;
        }

        public Builder replayIneligible(int replayIneligible){
            this.replayIneligible = replayIneligible;
            return this;
        }

        /**
         * Each call makes a new object from the counts current at that moment. For example, build,
         * then pendingReplay(3), then build again gives two snapshots that differ only in
         * pendingReplay.
         */
        public SafRecordCounts build()
        {
            return new SafRecordCounts(this);
        }
    }
}
