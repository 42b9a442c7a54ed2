/*
 * Stores the offline queue and the transaction register in one SQLite database, reached through a
 * single process-wide instance that init creates and getInstance returns. Queue rows map to
 * OfflineQueueEntry, with enum names and comma-joined errors stored as text. Register rows map to
 * TransactionRegisterEntry and refer to their queue row by its id in queue_entry. Register writes
 * store a not-yet-stored queue entry first, so the register row can point to it. Most methods
 * synchronize on the instance, and SQL failures surface as ChipDnaMobileException.
 */
package com.tellalix.chipdnamobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The SDK's store: the offline queue of requests still to reach the gateway, and the transaction
 * register that links each transaction to its queued request.
 */
class OfflineDatabase extends SQLiteOpenHelper {
    /**
     * The file under the app's database directory; getDatabaseSize measures this same file.
     */
    private static final String NAME = "chipdna_offline.db";
    /**
     * Null until init runs, so getInstance returns null before then.
     */
    private static OfflineDatabase instance;

    private final Context context;

    private OfflineDatabase(Context context) {
        // Schema version 1; SQLiteOpenHelper runs onCreate the first time the file is opened, not
        // at construction.
        super(context, NAME, null, 1);
        this.context = context;
    }

    /** Opens the store in the app's databases; ChipDnaMobile.initialize calls it. */
    static synchronized void init(Context context) {
        // The instance is tied to the application context, not to the caller's; a later init with
        // the same application context keeps the existing instance.
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new OfflineDatabase(appContext);
        }
    }

    static synchronized OfflineDatabase getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement id gives each row a number that grows with insertion, which
        // getQueueEntries orders by; errors are held as one comma-joined string.
        db.execSQL("CREATE TABLE queue (id INTEGER PRIMARY KEY AUTOINCREMENT, request_type TEXT, state TEXT,"
                + " user_reference TEXT, request_data TEXT, terminal_id TEXT, terminal_key TEXT, created_date TEXT,"
                + " request_date TEXT, last_attempt_date TEXT, errors TEXT)");
        // user_reference is the key, so writing the same transaction again replaces its row;
        // queue_entry holds the id of a queue row.
        db.execSQL("CREATE TABLE register (user_reference TEXT PRIMARY KEY, amount TEXT, currency TEXT,"
                + " transaction_date TEXT, completion_state TEXT, completion_date TEXT, close_required INTEGER,"
                + " queue_entry INTEGER, reference TEXT, auth_code TEXT, card_scheme TEXT, card_hash TEXT,"
                + " masked_pan TEXT, authorized_until TEXT, customer_vault_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static ContentValues values(OfflineQueueEntry entry) {
        // id is left out, so an insert lets SQLite assign it. Enums are stored by name and read
        // back with valueOf. Errors join with commas, e.g. ["E1","E2"] becomes "E1,E2", and
        // reading splits on commas again.
        ContentValues values = new ContentValues();
        values.put("request_type", entry.getRequestType() == null ? null : entry.getRequestType().name());
        values.put("state", entry.getState() == null ? null : entry.getState().name());
        values.put("user_reference", entry.getUserReference());
        values.put("request_data", entry.getRequestData());
        values.put("terminal_id", entry.getTerminalId());
        values.put("terminal_key", entry.getTerminalKey());
        values.put("created_date", entry.getCreatedDate());
        values.put("request_date", entry.getRequestDate());
        values.put("last_attempt_date", entry.getLastAttemptDate());
        values.put("errors", entry.getErrors() == null ? null : String.join(",", entry.getErrors()));
        return values;
    }

    private static OfflineQueueEntry queueEntry(Cursor cursor) {
        OfflineQueueEntry entry = new OfflineQueueEntry();
        entry.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        String type = cursor.getString(cursor.getColumnIndexOrThrow("request_type"));
        // valueOf throws IllegalArgumentException for a stored name that is not a constant.
        entry.setRequestType(type == null ? null : OfflineRequest.OfflineRequestType.valueOf(type));
        String state = cursor.getString(cursor.getColumnIndexOrThrow("state"));
        entry.setState(state == null ? null : OfflineQueueEntry.OfflineRequestState.valueOf(state));
        entry.setUserReference(cursor.getString(cursor.getColumnIndexOrThrow("user_reference")));
        entry.setRequestData(cursor.getString(cursor.getColumnIndexOrThrow("request_data")));
        entry.setTerminalId(cursor.getString(cursor.getColumnIndexOrThrow("terminal_id")));
        entry.setTerminalKey(cursor.getString(cursor.getColumnIndexOrThrow("terminal_key")));
        entry.setCreatedDate(cursor.getString(cursor.getColumnIndexOrThrow("created_date")));
        entry.setRequestDate(cursor.getString(cursor.getColumnIndexOrThrow("request_date")));
        entry.setLastAttemptDate(cursor.getString(cursor.getColumnIndexOrThrow("last_attempt_date")));
        String errors = cursor.getString(cursor.getColumnIndexOrThrow("errors"));
        // A null or empty column gives null errors rather than an empty list, e.g. an empty list
        // written as "" reads back as null.
        entry.setErrors(errors == null || errors.isEmpty() ? null : new ArrayList<>(Arrays.asList(errors.split(","))));
        return entry;
    }

    synchronized void addQueueEntry(OfflineQueueEntry entry) throws ChipDnaMobileException {
        try {
            // insertOrThrow returns the new row id, which is written back into the entry;
            // updateTransactionEntry relies on that non-zero id to know the entry is stored.
            entry.setId(getWritableDatabase().insertOrThrow("queue", null, values(entry)));
        } catch (SQLException e) {
            throw new ChipDnaMobileException("Unable to queue the request", e);
        }
    }

    synchronized void updateQueueEntry(OfflineQueueEntry entry) throws ChipDnaMobileException {
        try {
            // Matches by id, so an entry that was never added (id 0) updates no row and raises no
            // error.
            getWritableDatabase().update("queue", values(entry), "id = ?", new String[]{String.valueOf(entry.getId())});
        } catch (SQLException e) {
            throw new ChipDnaMobileException("Unable to update the queued request", e);
        }
    }

    synchronized void deleteQueueEntry(OfflineQueueEntry entry) throws ChipDnaMobileException {
        try {
            // Matches by id; an id with no row deletes nothing and raises no error.
            getWritableDatabase().delete("queue", "id = ?", new String[]{String.valueOf(entry.getId())});
        } catch (SQLException e) {
            throw new ChipDnaMobileException("Unable to delete the queued request", e);
        }
    }

    /**
     * Called from getTransactionEntry, which already holds the lock; returns null when the
     * referenced row no longer exists.
     */
    private OfflineQueueEntry queueEntry(long id) {
        try (Cursor cursor = getReadableDatabase().query("queue", null, "id = ?", new String[]{String.valueOf(id)},
                null, null, null)) {
            return cursor.moveToFirst() ? queueEntry(cursor) : null;
        }
    }

    synchronized List<OfflineQueueEntry> getQueueEntries(OfflineQueueEntry.OfflineRequestState state) throws ChipDnaMobileException {
        List<OfflineQueueEntry> entries = new ArrayList<>();
        // Ordered by id, so by insertion order; getOldestEntryDate and getNewestEntryDate rely on
        // this order.
        try (Cursor cursor = getReadableDatabase().query("queue", null, "state = ?", new String[]{state.name()},
                null, null, "id")) {
            while (cursor.moveToNext()) {
                entries.add(queueEntry(cursor));
            }
        } catch (SQLException e) {
            throw new ChipDnaMobileException("Unable to read the offline queue", e);
        }
        return entries;
    }

    synchronized int getEntryCount(OfflineQueueEntry.OfflineRequestState state) throws ChipDnaMobileException {
        return (int) single("SELECT COUNT(*) FROM queue WHERE state = ?", state);
    }

    synchronized long getEntryDataSize(OfflineQueueEntry.OfflineRequestState state) throws ChipDnaMobileException {
        // SUM over no rows gives NULL, which COALESCE turns into 0; LENGTH counts the characters
        // of request_data, e.g. entries of 100 and 250 characters give 350.
        return single("SELECT COALESCE(SUM(LENGTH(request_data)), 0) FROM queue WHERE state = ?", state);
    }

    private long single(String sql, OfflineQueueEntry.OfflineRequestState state) throws ChipDnaMobileException {
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{state.name()})) {
            // Both aggregate queries return exactly one row even when no entry matches, so there
            // is always a first row to read.
            cursor.moveToFirst();
            return cursor.getLong(0);
        } catch (SQLException e) {
            throw new ChipDnaMobileException("Unable to read the offline queue", e);
        }
    }

    long getDatabaseSize() {
        // Only the main database file is measured; File.length gives 0 when it does not exist yet.
        File file = context.getDatabasePath(NAME);
        return file.length();
    }

    synchronized String getOldestEntryDate(OfflineQueueEntry.OfflineRequestState state) throws ChipDnaMobileException {
        // Oldest means first by queue order, not by comparing request_date strings; the date is
        // null when that entry has none.
        List<OfflineQueueEntry> entries = getQueueEntries(state);
        return entries.isEmpty() ? null : entries.get(0).getRequestDate();
    }

    synchronized String getNewestEntryDate(OfflineQueueEntry.OfflineRequestState state) throws ChipDnaMobileException {
        List<OfflineQueueEntry> entries = getQueueEntries(state);
        // The last entry in id order; null when no entry has this state.
        return entries.isEmpty() ? null : entries.get(entries.size() - 1).getRequestDate();
    }

    private static ContentValues values(TransactionRegisterEntry entry) {
        ContentValues values = new ContentValues();
        values.put("user_reference", entry.getUserReference());
        values.put("amount", entry.getAmount());
        values.put("currency", entry.getCurrency());
        values.put("transaction_date", entry.getTransactionDate());
        // name() is called directly, so the completion state must be set before writing, unlike
        // the nullable queue enums.
        values.put("completion_state", entry.getCompletionState().name());
        values.put("completion_date", entry.getCompletionDate());
        values.put("close_required", entry.isCloseRequired() ? 1 : 0);
        // Stores the queue row's id; an entry inserted earlier in the same updateTransactionEntry
        // call already has its id here.
        values.put("queue_entry", entry.getQueueEntry() == null ? null : entry.getQueueEntry().getId());
        TransactionDetails details = entry.getTransactionDetails();
        // Without details the detail columns are not put, so the replaced row has them as NULL.
        if (details != null) {
            values.put("reference", details.getReference());
            values.put("auth_code", details.getAuthCode());
            values.put("card_scheme", details.getCardScheme());
            // Only the first card hash is kept; getTransactionEntry rebuilds it with Platform
            // scope and source.
            values.put("card_hash", details.getCardHashes() == null || details.getCardHashes().isEmpty()
                    ? null : details.getCardHashes().get(0).getHash());
            values.put("masked_pan", details.getMaskedPan());
            values.put("authorized_until", details.getAuthorizedUntilDate());
            values.put("customer_vault_id", details.getCustomerVaultId());
        }
        return values;
    }

    /** Adds or replaces the transaction's entry; a queue entry not yet stored is queued with it. */
    synchronized void updateTransactionEntry(TransactionRegisterEntry entry) throws ChipDnaMobileException {
        try {
            // An id of 0 marks a queue entry not yet stored; inserting it first gives it the id
            // that goes into queue_entry.
            if (entry.getQueueEntry() != null && entry.getQueueEntry().getId() == 0) {
                addQueueEntry(entry.getQueueEntry());
            }
            // CONFLICT_REPLACE removes any row with the same user_reference and inserts this one,
            // so every column comes from this entry.
            getWritableDatabase().insertWithOnConflict("register", null, values(entry), SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLException e) {
            throw new ChipDnaMobileException("Unable to write the transaction register", e);
        }
    }

    synchronized TransactionRegisterEntry getTransactionEntry(String userReference) throws ChipDnaMobileException {
        try (Cursor cursor = getReadableDatabase().query("register", null, "user_reference = ?",
                new String[]{userReference}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            TransactionRegisterEntry entry = new TransactionRegisterEntry();
            entry.setUserReference(userReference);
            entry.setAmount(cursor.getString(cursor.getColumnIndexOrThrow("amount")));
            entry.setCurrency(cursor.getString(cursor.getColumnIndexOrThrow("currency")));
            entry.setTransactionDate(cursor.getString(cursor.getColumnIndexOrThrow("transaction_date")));
            entry.setCompletionState(TransactionRegisterEntry.CompletionState.valueOf(
                    cursor.getString(cursor.getColumnIndexOrThrow("completion_state"))));
            entry.setCompletionDate(cursor.getString(cursor.getColumnIndexOrThrow("completion_date")));
            entry.setCloseRequired(cursor.getInt(cursor.getColumnIndexOrThrow("close_required")) != 0);
            int queue = cursor.getColumnIndexOrThrow("queue_entry");
            // The queue entry is read from its own table by id; an id whose row is gone gives
            // null.
            entry.setQueueEntry(cursor.isNull(queue) ? null : queueEntry(cursor.getLong(queue)));
            TransactionDetails details = entry.getTransactionDetails();
            details.setReference(cursor.getString(cursor.getColumnIndexOrThrow("reference")));
            details.setAuthCode(cursor.getString(cursor.getColumnIndexOrThrow("auth_code")));
            details.setCardScheme(cursor.getString(cursor.getColumnIndexOrThrow("card_scheme")));
            String hash = cursor.getString(cursor.getColumnIndexOrThrow("card_hash"));
            if (hash != null) {
                // The stored hash comes back as one CardHash scoped and sourced Platform, whatever
                // it was when written.
                details.setCardHashes(new ArrayList<>(List.of(new CardHash(hash, CardHash.Scope.Platform, CardHash.Source.Platform))));
            }
            details.setMaskedPan(cursor.getString(cursor.getColumnIndexOrThrow("masked_pan")));
            details.setAuthorizedUntilDate(cursor.getString(cursor.getColumnIndexOrThrow("authorized_until")));
            details.setCustomerVaultId(cursor.getString(cursor.getColumnIndexOrThrow("customer_vault_id")));
            return entry;
        } catch (SQLException e) {
            throw new ChipDnaMobileException("Unable to read the transaction register", e);
        }
    }
}
