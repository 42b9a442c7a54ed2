/*
 * Keeps the stored requests in one SQLite table and implements the SaF queries on it. insert adds
 * a due, unlocked, INCOMPLETE row and getRecordsToReplay picks the rows to send. lockRecord and
 * unlockRecord bracket each replay and write its outcome, while complete and performMaintenance
 * end a row's life. Every status is stored as its enum name and read back with valueOf, and every
 * time is stored as a SQL UTC string from FreewayDateUtil and compared as text in the queries. The
 * writing methods are synchronized on the one instance SafDatabaseFactory creates, which keeps the
 * read and the update in lockRecord and unlockRecord from interleaving with other writes; the
 * read-only queries are not synchronized.
 */
package com.valrefen.network.saf.safdatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valrefen.logger.LogShim;
import com.valrefen.logger.Logger;
import com.valrefen.network.freeway.FreewayDateUtil;
import com.valrefen.network.freeway.saf.BundledSafResponse;
import com.valrefen.network.freeway.saf.LockHandle;
import com.valrefen.network.freeway.saf.MonetaryValueGroup;
import com.valrefen.network.freeway.saf.MonetaryValueGroups;
import com.valrefen.network.freeway.saf.RequestIdType;
import com.valrefen.network.freeway.saf.RequestType;
import com.valrefen.network.freeway.saf.SafCompletionStatus;
import com.valrefen.network.freeway.saf.SafDatabase;
import com.valrefen.network.freeway.saf.SafErrorCode;
import com.valrefen.network.freeway.saf.SafLockStatus;
import com.valrefen.network.freeway.saf.SafMaintenanceConfig;
import com.valrefen.network.freeway.saf.SafRecordCounts;
import com.valrefen.network.freeway.saf.SafReplayResultData;
import com.valrefen.network.freeway.saf.SafRequestRecord;
import com.valrefen.network.freeway.saf.SafResponseStatus;
import com.valrefen.network.freeway.saf.SqlUtcDateString;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The SaF store in SQLite: one row per stored request. A row is replayed while it is INCOMPLETE,
 * unlocked, due (retryAfter) and under the retry limits (poisonCount for failures, rejectCount for
 * declines); a replay that sets no next time completes it.
 */
class SafDatabaseImpl extends SQLiteOpenHelper implements SafDatabase {
    static final String TABLE = "safRequests";
    /**
     * Statuses are stored by enum name, so renaming a SafCompletionStatus, SafLockStatus,
     * SafResponseStatus or RequestIdType constant makes valueOf in read throw on older rows.
     */
    private static final String INCOMPLETE = SafCompletionStatus.SAFCS_INCOMPLETE.name();
    private static final String COMPLETE = SafCompletionStatus.SAFCS_COMPLETE.name();

    private Logger logger = new LogShim(null);

    SafDatabaseImpl(Context context) {
        // These are the database file name and schema version 1; onCreate builds the table on
        // first open.
        super(context, "SAF_DATABASE.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // safRequestId is UNIQUE, so inserting a second record with the same offline id fails and
        // insert returns -1. Columns that insert does not write keep their defaults: the counters
        // start at 0, and replayDate, realRequestId, responseData and lockHandle stay null until a
        // replay or lock writes them.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, safRequestId TEXT UNIQUE NOT NULL,"
                + " requestType TEXT, url TEXT, posSyncId TEXT, posSyncAttemptNum INTEGER NOT NULL DEFAULT 1,"
                + " requestDataFormat INTEGER NOT NULL DEFAULT 0, requestData BLOB,"
                + " completionStatus TEXT NOT NULL, lockStatus TEXT NOT NULL, lockHandle TEXT, responseStatus TEXT NOT NULL,"
                + " parentRequestIdType TEXT, parentRequestId TEXT, rejectCount INTEGER NOT NULL DEFAULT 0,"
                + " poisonCount INTEGER NOT NULL DEFAULT 0, retryAfter TEXT, eventCounter INTEGER NOT NULL DEFAULT 0,"
                + " createDate TEXT, updateDate TEXT, replayDate TEXT, responseDataFormat INTEGER NOT NULL DEFAULT 0,"
                + " responseData BLOB, realRequestId TEXT, isReversal INTEGER NOT NULL DEFAULT 0, monetaryValue TEXT,"
                + " monetaryValueGroup TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void setLogger(Logger logger) {
        this.logger = new LogShim(logger);
    }

    /**
     * @return the new row id, or -1 when the row could not be written
     */
    synchronized long insert(SafRequestRecord record) {
        // One timestamp fills all three columns, and retryAfter = now makes the new row due at
        // once for getRecordsToReplay.
        String now = FreewayDateUtil.sqlUtcNow();
        ContentValues values = new ContentValues();
        values.put("safRequestId", record.getSafRequestid());
        values.put("requestType", RequestType.SAFRT_FREEWAY.name());
        values.put("url", record.getUrl());
        values.put("posSyncId", record.getPosSyncId());
        values.put("posSyncAttemptNum", record.getPosSyncAttemptNum());
        values.put("requestData", record.getRequestData());
        // Status, lock and response are set here regardless of the record's own fields, so every
        // new row starts INCOMPLETE, UNLOCKED and NO_RESPONSE.
        values.put("completionStatus", SafCompletionStatus.SAFCS_INCOMPLETE.name());
        values.put("lockStatus", SafLockStatus.SAFLS_UNLOCKED.name());
        values.put("responseStatus", SafResponseStatus.SAFRS_NO_RESPONSE.name());
        values.put("parentRequestIdType", record.getParentRequestIdType() == null ? null : record.getParentRequestIdType().name());
        values.put("parentRequestId", record.getParentRequestId());
        values.put("retryAfter", now);
        values.put("createDate", now);
        values.put("updateDate", now);
        values.put("isReversal", record.isReversal() ? 1 : 0);
        // toPlainString writes the amount without an exponent, so read can rebuild the same
        // BigDecimal; for example, 10.50 stays 10.50.
        values.put("monetaryValue", record.getMonetaryValue() == null ? null : record.getMonetaryValue().toPlainString());
        values.put("monetaryValueGroup", record.getMonetaryValueGroup() == null ? null : record.getMonetaryValueGroup().getName());
        return getWritableDatabase().insert(TABLE, null, values);
    }

    /** Marks a row as done without replaying it (a local void). */
    synchronized void complete(long rowId) {
        ContentValues values = new ContentValues();
        values.put("completionStatus", SafCompletionStatus.SAFCS_COMPLETE.name());
        // Only the status and updateDate change, while the lock, counters and response stay; this
        // updateDate is what maintenance's age cut-off measures.
        values.put("updateDate", FreewayDateUtil.sqlUtcNow());
        getWritableDatabase().update(TABLE, values, "id = ?", new String[]{Long.toString(rowId)});
    }

    SafRequestRecord findBySafRequestId(String safRequestId) {
        return queryOne("safRequestId = ?", safRequestId);
    }

    private SafRequestRecord queryOne(String where, String arg) {
        // Returns the first matching row or null; safRequestId and id are unique, so at most one
        // row matches.
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, where, new String[]{arg}, null, null, null)) {
            return cursor.moveToFirst() ? read(cursor) : null;
        }
    }

    private static SafRequestRecord read(Cursor c) {
        // Nullable columns are checked before conversion. The enum columns are NOT NULL or always
        // written by insert, so valueOf gets a name, and an unknown name throws
        // IllegalArgumentException.
        String parentType = c.getString(c.getColumnIndexOrThrow("parentRequestIdType"));
        String monetaryValue = c.getString(c.getColumnIndexOrThrow("monetaryValue"));
        String group = c.getString(c.getColumnIndexOrThrow("monetaryValueGroup"));
        String retryAfter = c.getString(c.getColumnIndexOrThrow("retryAfter"));
        String replayDate = c.getString(c.getColumnIndexOrThrow("replayDate"));
        return new SafRequestRecord.Builder()
                .id(c.getLong(c.getColumnIndexOrThrow("id")))
                .safRequestid(c.getString(c.getColumnIndexOrThrow("safRequestId")))
                .requestType(RequestType.valueOf(c.getString(c.getColumnIndexOrThrow("requestType"))))
                .url(c.getString(c.getColumnIndexOrThrow("url")))
                .posSyncId(c.getString(c.getColumnIndexOrThrow("posSyncId")))
                .posSyncAttemptNum(c.getInt(c.getColumnIndexOrThrow("posSyncAttemptNum")))
                .requestDataFormat(c.getInt(c.getColumnIndexOrThrow("requestDataFormat")))
                .requestData(c.getBlob(c.getColumnIndexOrThrow("requestData")))
                .completionStatus(SafCompletionStatus.valueOf(c.getString(c.getColumnIndexOrThrow("completionStatus"))))
                .lockStatus(SafLockStatus.valueOf(c.getString(c.getColumnIndexOrThrow("lockStatus"))))
                .responseStatus(SafResponseStatus.valueOf(c.getString(c.getColumnIndexOrThrow("responseStatus"))))
                .parentRequestIdType(parentType == null ? null : RequestIdType.valueOf(parentType))
                .parentRequestId(c.getString(c.getColumnIndexOrThrow("parentRequestId")))
                .rejectCount(c.getInt(c.getColumnIndexOrThrow("rejectCount")))
                .poisonCount(c.getInt(c.getColumnIndexOrThrow("poisonCount")))
                .retryAfter(retryAfter == null ? null : new SqlUtcDateString(retryAfter))
                .eventCounter(c.getInt(c.getColumnIndexOrThrow("eventCounter")))
                .createDate(new SqlUtcDateString(c.getString(c.getColumnIndexOrThrow("createDate"))))
                .updateDate(new SqlUtcDateString(c.getString(c.getColumnIndexOrThrow("updateDate"))))
                .replayDate(replayDate == null ? null : new SqlUtcDateString(replayDate))
                .responseDataFormat(c.getInt(c.getColumnIndexOrThrow("responseDataFormat")))
                .responseData(c.getBlob(c.getColumnIndexOrThrow("responseData")))
                .realRequestId(c.getString(c.getColumnIndexOrThrow("realRequestId")))
                .isReversal(c.getInt(c.getColumnIndexOrThrow("isReversal")) != 0)
                .monetaryValue(monetaryValue == null ? null : new BigDecimal(monetaryValue))
                .monetaryValueGroup(group == null ? null : new MonetaryValueGroup(group))
                .build();
    }

    @Override
    public synchronized void performMaintenance(SafMaintenanceConfig maintenanceConfig) {
        // The cut-off is now minus the configured days, so 30 days removes rows last updated more
        // than 30 days ago; only COMPLETE rows older than the cut-off are deleted, and INCOMPLETE
        // ones stay whatever their counts.
        String cutoff = FreewayDateUtil.formatSqlUtc(FreewayDateUtil.addSubtractTime(new Date(),
                -maintenanceConfig.getDaysToKeepFailedTransactions(), FreewayDateUtil.TimeType.DAYS));
        int deleted = getWritableDatabase().delete(TABLE, "completionStatus = ? AND updateDate < ?", new String[]{COMPLETE, cutoff});
        logger.i("SaF maintenance removed " + deleted + " record(s).");
    }

    @Override
    public Long[] getRecordsToReplay(int retryCount, int declineRetryCount, int replayCount) {
        List<Long> rowIds = new ArrayList<>();
        // Due means retryAfter is at or before now, compared as text, so stored times must sort in
        // time order as strings. With retryCount 3, declineRetryCount 2 and replayCount 10, this
        // returns up to 10 unlocked INCOMPLETE rows with poisonCount 0 to 2 and rejectCount 0 or
        // 1, lowest id first.
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id"},
                "completionStatus = ? AND lockStatus = ? AND retryAfter <= ? AND poisonCount < ? AND rejectCount < ?",
                new String[]{INCOMPLETE, SafLockStatus.SAFLS_UNLOCKED.name(), FreewayDateUtil.sqlUtcNow(),
                        Integer.toString(retryCount), Integer.toString(declineRetryCount)},
                null, null, "id ASC", Integer.toString(replayCount))) {
            while (cursor.moveToNext()) {
                rowIds.add(cursor.getLong(0));
            }
        }
        // An empty array, not null, comes back when nothing is due.
        return rowIds.toArray(new Long[0]);
    }

    @Override
    public SafRequestRecord getRecord(long rowId) {
        return queryOne("id = ?", Long.toString(rowId));
    }

    @Override
    public String getRequestId(long rowId) {
        SafRequestRecord record = getRecord(rowId);
        return record == null ? null : record.getSafRequestid();
    }

    @Override
    public synchronized BundledSafResponse lockRecord(long rowId) {
        SafRequestRecord record = getRecord(rowId);
        if (record == null) {
            // Error answers still carry a new LockHandle, which is not stored in the row.
            return new BundledSafResponse(SafErrorCode.SAF_ERROR_REQUEST_NOT_FOUND, null, new LockHandle());
        }
        if (record.getLockStatus() == SafLockStatus.SAFLS_LOCKED) {
            return new BundledSafResponse(SafErrorCode.SAF_ERROR_LOCK_BROKEN, record, new LockHandle());
        }
        // The handle's value goes into lockHandle, and unlockRecord compares against it to decide
        // whether to write the outcome. The record is read again after the update, so the returned
        // copy shows LOCKED.
        LockHandle handle = new LockHandle();
        ContentValues values = new ContentValues();
        values.put("lockStatus", SafLockStatus.SAFLS_LOCKED.name());
        values.put("lockHandle", handle.getValue());
        getWritableDatabase().update(TABLE, values, "id = ?", new String[]{Long.toString(rowId)});
        return new BundledSafResponse(SafErrorCode.NO_ERROR, getRecord(rowId), handle);
    }

    @Override
    public synchronized void unlockRecord(long rowId, LockHandle lockHandle, SafReplayResultData resultData) {
        SafRequestRecord record = getRecord(rowId);
        if (record == null) {
            // A row deleted meanwhile is left alone.
            return;
        }
        String now = FreewayDateUtil.sqlUtcNow();
        ContentValues values = new ContentValues();
        // These three columns are written whatever the handle, so any caller unlocks the row; only
        // the outcome columns below depend on a matching handle.
        values.put("lockStatus", SafLockStatus.SAFLS_UNLOCKED.name());
        values.putNull("lockHandle");
        values.put("updateDate", now);
        // Only the lock's holder writes the replay's outcome.
        if (lockHandle != null && lockHandle.getValue().equals(lockValue(rowId))) {
            SafResponseStatus status = resultData.getResponseStatus();
            values.put("responseStatus", status.name());
            values.put("replayDate", now);
            // Each replay bumps the attempt number and eventCounter, so the next replay of the row
            // goes out as the following attempt.
            values.put("posSyncAttemptNum", record.getPosSyncAttemptNum() + 1);
            values.put("eventCounter", record.getEventCounter() + 1);
            values.put("responseDataFormat", resultData.getResponseDataFormat());
            values.put("responseData", resultData.getResponseData());
            // A null id or PosSyncId in the result keeps the stored value.
            if (resultData.getRealRequestId() != null) {
                values.put("realRequestId", resultData.getRealRequestId());
            }
            if (resultData.getPosSyncId() != null) {
                values.put("posSyncId", resultData.getPosSyncId().toUnmaskedString());
            }
            // OFFLINE_INCOMPLETE counts toward poisonCount, and ONLINE_INCOMPLETE with a retry
            // time counts toward rejectCount. For example, poisonCount 2 becomes 3, and with
            // retryCount 3 the row drops out of getRecordsToReplay although it stays INCOMPLETE.
            if (status == SafResponseStatus.SAFRS_OFFLINE_INCOMPLETE) {
                values.put("poisonCount", record.getPoisonCount() + 1);
            } else if (status == SafResponseStatus.SAFRS_ONLINE_INCOMPLETE && resultData.getRetryAfter() != null) {
                values.put("rejectCount", record.getRejectCount() + 1);
            }
            // A result without retryAfter completes the row whatever its status. An
            // ONLINE_INCOMPLETE result without one therefore ends COMPLETE, and counts in
            // replayIncomplete but not in replayComplete.
            if (resultData.getRetryAfter() == null) {
                values.put("completionStatus", SafCompletionStatus.SAFCS_COMPLETE.name());
            } else {
                values.put("retryAfter", resultData.getRetryAfter().toString());
            }
        }
        getWritableDatabase().update(TABLE, values, "id = ?", new String[]{Long.toString(rowId)});
    }

    /**
     * Returns the handle stored for the row, or null when the row is gone or unlocked.
     */
    private String lockValue(long rowId) {
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"lockHandle"}, "id = ?",
                new String[]{Long.toString(rowId)}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public SafRequestRecord getReplayStatusById(String safRequestId) {
        return findBySafRequestId(safRequestId);
    }

    @Override
    public SafRecordCounts getSafRecordCounts(int retryCount, int declineRetryCount) {
        String retry = Integer.toString(retryCount);
        String decline = Integer.toString(declineRetryCount);
        // The counts overlap: replayIncomplete ignores completionStatus, and an INCOMPLETE row at
        // a limit counts in replayIneligible as well as under its response status. pendingReplay
        // counts only rows never answered and under both limits, whether locked or not and whether
        // due or not.
        return new SafRecordCounts.Builder()
                .pendingReplay(count("completionStatus = ? AND responseStatus = ? AND poisonCount < ? AND rejectCount < ?",
                        INCOMPLETE, SafResponseStatus.SAFRS_NO_RESPONSE.name(), retry, decline))
                .replayComplete(count("completionStatus = ? AND responseStatus = ?", COMPLETE, SafResponseStatus.SAFRS_ONLINE_COMPLETE.name()))
                .replayIncomplete(count("responseStatus = ?", SafResponseStatus.SAFRS_ONLINE_INCOMPLETE.name()))
                .replayOffline(count("completionStatus = ? AND responseStatus = ?", INCOMPLETE, SafResponseStatus.SAFRS_OFFLINE_INCOMPLETE.name()))
                .replayIneligible(count("completionStatus = ? AND (poisonCount >= ? OR rejectCount >= ?)", INCOMPLETE, retry, decline))
                .build();
    }

    private int count(String where, String... args) {
        // This is only called with constant conditions from this class, and the values are bound
        // as arguments.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE " + where, args)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    @Override
    public BigDecimal getMonetaryValue(MonetaryValueGroup group) {
        // Sums the INCOMPLETE non-reversal amounts of one group as BigDecimal, so 12.50 and 7.25
        // in EUR give 19.75, and a group with no such rows gives ZERO. group must not be null,
        // since its name is read.
        BigDecimal total = BigDecimal.ZERO;
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"monetaryValue"},
                "completionStatus = ? AND isReversal = 0 AND monetaryValue IS NOT NULL AND monetaryValueGroup = ?",
                new String[]{INCOMPLETE, group.getName()}, null, null, null)) {
            while (cursor.moveToNext()) {
                total = total.add(new BigDecimal(cursor.getString(0)));
            }
        }
        return total;
    }

    @Override
    public MonetaryValueGroups getMonetaryValueGroups() {
        MonetaryValueGroups groups = new MonetaryValueGroups();
        // The distinct groups cover all rows, complete ones too, so a group whose rows are all
        // done maps to ZERO; each group runs one more query through getMonetaryValue.
        try (Cursor cursor = getReadableDatabase().query(true, TABLE, new String[]{"monetaryValueGroup"},
                "monetaryValueGroup IS NOT NULL", null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                MonetaryValueGroup group = new MonetaryValueGroup(cursor.getString(0));
                groups.put(group, getMonetaryValue(group));
            }
        }
        return groups;
    }
}
