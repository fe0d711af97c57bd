/*
 * Persists playback sessions ("play streams") for Room. Each row records an order id, an
 * environment number, start and end positions in milliseconds, created and updated timestamps, and
 * a synced flag. A row is inserted when a session begins. `updateEndPosition` then advances its
 * end position and clears `synced`, which puts the row back into the set that `getUnsynchronized`
 * returns. `setSynchronized` marks rows as synced again once the caller has handled them.
 * `getLatestPosition` gives a resume point from the most recently updated row for an order. Dates
 * move through the shared converter as long timestamps.
 */
package com.evnedor.playercomponent.persistence.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evnedor.playercomponent.persistence.DateTypeConverter;
import com.evnedor.playercomponent.persistence.entity.PlayStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class PlayStreamDao_Impl implements PlayStreamDao {
    private final DateTypeConverter __dateTypeConverter = new DateTypeConverter();
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<PlayStream> __insertionAdapterOfPlayStream;
    /**
     * Compiled once and handed out with acquire/release; each use must release it in a finally
     * block so the statement can be reused.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateEndPosition;

    public PlayStreamDao_Impl(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        this.__insertionAdapterOfPlayStream = new EntityInsertionAdapter<PlayStream>(roomDatabase) {
            public String createQuery() {
                // The id column is bound through nullif(?, 0), so an entity whose id is still 0
                // inserts NULL and SQLite assigns a fresh rowid; any non-zero id is written as
                // given. OR REPLACE makes a duplicate id replace the existing row.
                return "INSERT OR REPLACE INTO `PlayStream` (`order_id`,`environment`,`updated`,`start_position`,`end_position`,`id`,`created`,`synced`) VALUES (?,?,?,?,?,nullif(?, 0),?,?)";
            }

            // Parameter indexes follow the column order in the INSERT text: 1 order_id, 2
            // environment, 3 updated, 4 start_position, 5 end_position, 6 id, 7 created, 8 synced.
            public void bind(SupportSQLiteStatement supportSQLiteStatement, PlayStream playStream) {
                if (playStream.getOrderId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, playStream.getOrderId());
                }
                // Environment and start position are primitives, so they are always bound as
                // values and never as NULL.
                supportSQLiteStatement.bindLong(2, (long) playStream.getEnvironment());
                Long dateToTimestamp = PlayStreamDao_Impl.this.__dateTypeConverter.dateToTimestamp(playStream.getUpdated());
                if (dateToTimestamp == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindLong(3, dateToTimestamp.longValue());
                }
                supportSQLiteStatement.bindLong(4, (long) playStream.getStartPositionMs());
                // A null end position is stored as NULL; `getLatestPosition` then falls back to
                // `start_position` for that row.
                if (playStream.getEndPositionMs() == null) {
                    supportSQLiteStatement.bindNull(5);
                } else {
                    supportSQLiteStatement.bindLong(5, playStream.getEndPositionMs().longValue());
                }
                // The raw id is bound here, and the nullif in the INSERT turns 0 into NULL; for
                // example, id 0 gives a new rowid, while id 7 overwrites row 7.
                supportSQLiteStatement.bindLong(6, playStream.getId());
                Long dateToTimestamp2 = PlayStreamDao_Impl.this.__dateTypeConverter.dateToTimestamp(playStream.getCreated());
                if (dateToTimestamp2 == null) {
                    supportSQLiteStatement.bindNull(7);
                } else {
                    supportSQLiteStatement.bindLong(7, dateToTimestamp2.longValue());
                }
                // SQLite has no boolean type, so the flag is stored as 1 or 0, and readers convert
                // it back with `!= 0`.
                supportSQLiteStatement.bindLong(8, playStream.getSynced() ? 1 : 0);
            }
        };
        this.__preparedStmtOfUpdateEndPosition = new SharedSQLiteStatement(roomDatabase) {
            public String createQuery() {
                // Every end-position update also resets `synced` to 0, so a row that was already
                // reported counts as unsynchronized again.
                return "UPDATE PlayStream SET updated = ?, end_position = ?, synced = 0 WHERE id = ?";
            }
        };
    }

    public long insert(final PlayStream playStream) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Returns the rowid of the row written. For an entity with id 0, this is the only way
            // the caller learns the id SQLite assigned, because the entity itself is not updated
            // here.
            long insertAndReturnId = this.__insertionAdapterOfPlayStream.insertAndReturnId(playStream);
            this.__db.setTransactionSuccessful();
            return insertAndReturnId;
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Rewrites the end position and updated time of one row by id. If no row has that id, nothing
     * changes and no error is raised.
     */
    public void updateEndPosition(final long id, final long endPositionMs, final Date updatedTime) {
        this.__db.assertNotSuspendingTransaction();
        // Parameters are bound before the transaction opens; binding touches only the statement,
        // not the database.
        SupportSQLiteStatement acquire = this.__preparedStmtOfUpdateEndPosition.acquire();
        Long dateToTimestamp = this.__dateTypeConverter.dateToTimestamp(updatedTime);
        if (dateToTimestamp == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindLong(1, dateToTimestamp.longValue());
        }
        acquire.bindLong(2, endPositionMs);
        acquire.bindLong(3, id);
        // The update runs inside its own transaction, and the affected-row count from
        // `executeUpdateDelete` is ignored.
        this.__db.beginTransaction();
        try {
            acquire.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            // Released after the transaction ends, even when the update throws, so the shared
            // statement is not left checked out.
            this.__preparedStmtOfUpdateEndPosition.release(acquire);
        }
    }

    public PlayStream getById(long id) {
        // LIMIT 1 with `moveToFirst` gives at most one entity; an unknown id returns null.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM PlayStream WHERE id = ? LIMIT 1", 1);
        acquire.bindLong(1, id);
        this.__db.assertNotSuspendingTransaction();
        RoomDatabase roomDatabase = this.__db;
        // Declared before the cursor loop and left null when the `created` column is NULL, so
        // `setCreated` receives whatever the converter returns for a null timestamp.
        Long created = null;
        Cursor query = DBUtil.query(roomDatabase, acquire, false, null);
        try {
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "order_id");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "environment");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "updated");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "start_position");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "end_position");
            int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(query, "id");
            int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(query, "created");
            int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(query, "synced");
            if (query.moveToFirst()) {
                String string = query.isNull(columnIndexOrThrow) ? null : query.getString(columnIndexOrThrow);
                int environment = query.getInt(columnIndexOrThrow2);
                Long l = query.isNull(columnIndexOrThrow3) ? null : Long.valueOf(query.getLong(columnIndexOrThrow3));
                Date fromTimestamp = this.__dateTypeConverter.fromTimestamp(l);
                long startPositionMs = query.getLong(columnIndexOrThrow4);
                Long l2 = query.isNull(columnIndexOrThrow5) ? null : Long.valueOf(query.getLong(columnIndexOrThrow5));
                // The constructor takes only the first five columns; id, created and synced are
                // applied afterwards through setters.
                PlayStream playStream = new PlayStream(string, environment, fromTimestamp, startPositionMs, l2);
                playStream.setId(query.getLong(columnIndexOrThrow6));
                if (!query.isNull(columnIndexOrThrow7)) {
                    created = Long.valueOf(query.getLong(columnIndexOrThrow7));
                }
                playStream.setCreated(this.__dateTypeConverter.fromTimestamp(created));
                playStream.setSynced(query.getInt(columnIndexOrThrow8) != 0);
                return playStream;
            }
            return null;
        } finally {
            query.close();
            acquire.release();
        }
    }

    public Long getLatestPosition(String orderId) {
        // IFNULL picks `end_position` when one was recorded, else `start_position`. For example, a
        // row with start 1000 and end NULL gives 1000, and with end 5000 it gives 5000. Only the
        // row with the greatest `updated` value is considered.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT IFNULL(end_position, start_position) FROM PlayStream WHERE order_id = ? ORDER BY updated DESC LIMIT 1", 1);
        // A null order id binds NULL, and `order_id = NULL` never matches under SQL comparison, so
        // the method returns null.
        if (orderId == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, orderId);
        }
        this.__db.assertNotSuspendingTransaction();
        RoomDatabase roomDatabase = this.__db;
        Long latestPosition = null;
        Cursor query = DBUtil.query(roomDatabase, acquire, false, null);
        try {
            // Returns null both when the order has no rows and when the selected value itself is
            // NULL.
            if (query.moveToFirst()) {
                if (!query.isNull(0)) {
                    latestPosition = Long.valueOf(query.getLong(0));
                }
            }
            return latestPosition;
        } finally {
            query.close();
            acquire.release();
        }
    }

    public List<PlayStream> getUnsynchronized(int environment) {
        // Selects the rows not yet marked synced for a single environment; rows from other
        // environments are left out even if they are unsynced.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM PlayStream WHERE synced = 0 AND environment = ?", 1);
        acquire.bindLong(1, (long) environment);
        this.__db.assertNotSuspendingTransaction();
        Cursor query = DBUtil.query(this.__db, acquire, false, null);
        try {
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "order_id");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "environment");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "updated");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "start_position");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "end_position");
            int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(query, "id");
            int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(query, "created");
            int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(query, "synced");
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                String string = query.isNull(columnIndexOrThrow) ? null : query.getString(columnIndexOrThrow);
                int streamEnvironment = query.getInt(columnIndexOrThrow2);
                Long l = query.isNull(columnIndexOrThrow3) ? null : Long.valueOf(query.getLong(columnIndexOrThrow3));
                Date fromTimestamp = this.__dateTypeConverter.fromTimestamp(l);
                long startPositionMs = query.getLong(columnIndexOrThrow4);
                Long l2 = query.isNull(columnIndexOrThrow5) ? null : Long.valueOf(query.getLong(columnIndexOrThrow5));
                PlayStream playStream = new PlayStream(string, streamEnvironment, fromTimestamp, startPositionMs, l2);
                playStream.setId(query.getLong(columnIndexOrThrow6));
                // Unlike `getById`, each row gets its own local for `created`, so a value from one
                // row cannot carry over to the next.
                Long l3 = query.isNull(columnIndexOrThrow7) ? null : Long.valueOf(query.getLong(columnIndexOrThrow7));
                playStream.setCreated(this.__dateTypeConverter.fromTimestamp(l3));
                playStream.setSynced(query.getInt(columnIndexOrThrow8) != 0);
                arrayList.add(playStream);
            }
            return arrayList;
        } finally {
            query.close();
            acquire.release();
        }
    }

    /**
     * Sets `synced = 1` for every row whose id is in the list. Ids that match no row are ignored.
     */
    public void setSynchronized(final List<Long> list) {
        this.__db.assertNotSuspendingTransaction();
        StringBuilder newStringBuilder = StringUtil.newStringBuilder();
        newStringBuilder.append("UPDATE PlayStream SET synced = 1 WHERE id IN (");
        // One placeholder is written per list element; for three ids the SQL ends in `IN (?,?,?)`.
        // The statement is compiled on each call because its text depends on the list size.
        StringUtil.appendPlaceholders(newStringBuilder, list.size());
        newStringBuilder.append(")");
        SupportSQLiteStatement compileStatement = this.__db.compileStatement(newStringBuilder.toString());
        int i = 1;
        // Binding indexes start at 1 and advance once per element in list order. A null element
        // binds NULL, which matches no id.
        for (Long l : list) {
            if (l == null) {
                compileStatement.bindNull(i);
            } else {
                compileStatement.bindLong(i, l.longValue());
            }
            i++;
        }
        // The UPDATE runs in a transaction, so either all listed rows are marked or, if it throws,
        // none are.
        this.__db.beginTransaction();
        try {
            compileStatement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Returns an empty list because no external converter is needed; the date converter is created
     * directly in a field.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
