/*
 * Stores and queries order records (an order id plus an expiration date) for Room, keeping them in
 * the `EvnedorOrderEntity` table. The constructor builds two statement adapters once, and the DAO
 * methods then reuse them. `insertIfNew` and `delete` each run one adapter inside a transaction.
 * `getExpired` runs a pooled query and maps each row back into an entity. Dates cross the database
 * boundary as long timestamps through the shared `DateTypeConverter`, both when binding and when
 * reading.
 */
package com.evnedor.playercomponent.persistence.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evnedor.playercomponent.persistence.DateTypeConverter;
import com.evnedor.playercomponent.persistence.entity.EvnedorOrderEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class EvnedorOrderDao_Impl implements EvnedorOrderDao {
    /**
     * One converter instance is shared by the adapters and by `getExpired`, so writes and reads
     * use the same Date-to-timestamp mapping.
     */
    private final DateTypeConverter __dateTypeConverter = new DateTypeConverter();
    private final RoomDatabase __db;
    private final EntityDeletionOrUpdateAdapter<EvnedorOrderEntity> __deletionAdapterOfEvnedorOrderEntity;
    /**
     * Both adapters are built once in the constructor and bound fresh for each entity; Room reuses
     * their compiled statements across calls.
     */
    private final EntityInsertionAdapter<EvnedorOrderEntity> __insertionAdapterOfEvnedorOrderEntity;

    public EvnedorOrderDao_Impl(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        this.__insertionAdapterOfEvnedorOrderEntity = new EntityInsertionAdapter<EvnedorOrderEntity>(roomDatabase) {
            public String createQuery() {
                // OR IGNORE means a row that conflicts with a uniqueness constraint is skipped
                // silently rather than throwing, which is what lets `insertIfNew` be called
                // repeatedly for the same order.
                return "INSERT OR IGNORE INTO `EvnedorOrderEntity` (`order_id`,`expiration_date`) VALUES (?,?)";
            }

            public void bind(SupportSQLiteStatement supportSQLiteStatement, EvnedorOrderEntity evnedorOrderEntity) {
                if (evnedorOrderEntity.getOrderId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, evnedorOrderEntity.getOrderId());
                }
                // The expiration date goes to column 2 as a timestamp; when the converter yields
                // null, NULL is bound instead, so the row stores no expiry.
                Long dateToTimestamp = EvnedorOrderDao_Impl.this.__dateTypeConverter.dateToTimestamp(evnedorOrderEntity.getExpirationDate());
                if (dateToTimestamp == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindLong(2, dateToTimestamp.longValue());
                }
            }
        };
        this.__deletionAdapterOfEvnedorOrderEntity = new EntityDeletionOrUpdateAdapter<EvnedorOrderEntity>(roomDatabase) {
            public String createQuery() {
                // Deletion matches on `order_id` only; the expiration date on the passed entity is
                // ignored.
                return "DELETE FROM `EvnedorOrderEntity` WHERE `order_id` = ?";
            }

            public void bind(SupportSQLiteStatement supportSQLiteStatement, EvnedorOrderEntity evnedorOrderEntity) {
                if (evnedorOrderEntity.getOrderId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, evnedorOrderEntity.getOrderId());
                }
            }
        };
    }

    public void insertIfNew(final EvnedorOrderEntity evnedorOrderEntity) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Any conflict is swallowed by the OR IGNORE clause, so this call gives no sign of
            // whether a row was actually added.
            this.__insertionAdapterOfEvnedorOrderEntity.insert(evnedorOrderEntity);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    public void delete(final EvnedorOrderEntity evnedorOrderEntity) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // `handle` runs the DELETE; its count of removed rows is discarded, so deleting an
            // unknown order id is a silent no-op.
            this.__deletionAdapterOfEvnedorOrderEntity.handle(evnedorOrderEntity);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    public List<EvnedorOrderEntity> getExpired(Date date) {
        // The strict `<` excludes rows expiring exactly at `date`, and rows with a NULL expiration
        // never match. If the bound value is NULL, no row matches and the list comes back empty.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM EvnedorOrderEntity WHERE expiration_date < ?", 1);
        Long dateToTimestamp = this.__dateTypeConverter.dateToTimestamp(date);
        if (dateToTimestamp == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindLong(1, dateToTimestamp.longValue());
        }
        this.__db.assertNotSuspendingTransaction();
        // The `false` argument reads rows straight from the live cursor without first copying them
        // into memory; `null` means the query takes no cancellation signal.
        Cursor query = DBUtil.query(this.__db, acquire, false, null);
        try {
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "order_id");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "expiration_date");
            // The row count only presizes the list; the loop below still decides how many entities
            // are added.
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                String string = query.isNull(columnIndexOrThrow) ? null : query.getString(columnIndexOrThrow);
                Long l = query.isNull(columnIndexOrThrow2) ? null : Long.valueOf(query.getLong(columnIndexOrThrow2));
                arrayList.add(new EvnedorOrderEntity(string, this.__dateTypeConverter.fromTimestamp(l)));
            }
            return arrayList;
        } finally {
            // The cursor is closed before the pooled query object goes back to the pool, and both
            // steps run even when mapping throws.
            query.close();
            acquire.release();
        }
    }

    /**
     * Returns an empty list because no external converter has to be supplied; the date converter
     * is created directly in a field above.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
