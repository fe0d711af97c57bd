/*
 * Stores reader markings in the marking table, one row per marking keyed by marking_id, with enums
 * turned into integers on each write and back on each read. Deletion has two levels: setDeleted
 * and setDeletedByType only set deleted = 1, and every read here filters on deleted = 0, while
 * delete and hardDeleteUnsyncedByType remove rows from the table. The synced flag separates rows
 * still to be sent, which getAllUnsynchronized and getUnsynchronized return, from rows already
 * sent, which setSynchronized marks in one statement. Every write runs inside a database
 * transaction. The three default-method wrappers run the interface's own bodies, with any DAO
 * calls they make, as one transaction that commits or rolls back as a whole.
 */
package com.evnedor.readercomponent.persistence.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evnedor.playercomponent.common.Configuration.Environment;
import com.evnedor.readercomponent.model.FragmentSpecificationType;
import com.evnedor.readercomponent.model.MarkingType;
import com.evnedor.readercomponent.model.SelectorType;
import com.evnedor.readercomponent.persistence.EnumTypeConverters;
import com.evnedor.readercomponent.persistence.entity.MarkingEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room's generated implementation of {@link MarkingDao}: the SQL of its annotations, enums stored
 * through {@link EnumTypeConverters}, and the {@code @Transaction} methods running the interface's
 * bodies in one transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MarkingDao_Impl implements MarkingDao {
    // The database that every statement and transaction in this class goes through.
    private final RoomDatabase __db;

    // Writes a whole MarkingEntity. Because of OR REPLACE, an entity whose key matches an existing
    // row replaces that row instead of failing.
    private final EntityInsertionAdapter<MarkingEntity> __insertionAdapterOfMarkingEntity;

    // Both writes and reads go through this converter, so a stored integer only means something
    // under its mapping.
    private final EnumTypeConverters __enumTypeConverters = new EnumTypeConverters();

    // Matches on marking_id alone; the other fields of the passed entity play no part in the
    // delete.
    private final EntityDeletionOrUpdateAdapter<MarkingEntity> __deletionAdapterOfMarkingEntity;

    // Each shared statement is compiled once, taken with acquire for one call and handed back with
    // release in a finally block, so the next call can reuse it.
    private final SharedSQLiteStatement __preparedStmtOfSetDeleted;

    // Flags every marking of one type in one order, whether or not it has been synced.
    private final SharedSQLiteStatement __preparedStmtOfSetDeletedByType;

    // Removes, rather than flags, the rows of one type in one order that were never synced; rows
    // with synced = 1 stay in the table.
    private final SharedSQLiteStatement __preparedStmtOfHardDeleteUnsyncedByType;

    public MarkingDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfMarkingEntity = new EntityInsertionAdapter<MarkingEntity>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                // Nine placeholders in column order, which bind fills from 1 to 9 in the same
                // order; a new column has to be added to both.
                return "INSERT OR REPLACE INTO `marking` (`order_id`,`environment`,`marking_type`,`selectorType`,`fragmentSpecificationType`,`value`,`marking_id`,`synced`,`deleted`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final MarkingEntity entity) {
                statement.bindString(1, entity.getOrderId());
                // The marking type goes through the same converter that setDeletedByType and
                // hardDeleteUnsyncedByType use for their filters, so their integers match the
                // stored ones.
                final int _tmp = __enumTypeConverters.environmentToInt(entity.getEnvironment());
                statement.bindLong(2, _tmp);
                final int _tmp_1 = __enumTypeConverters.markingTypeToInt(entity.getMarkingType());
                statement.bindLong(3, _tmp_1);
                final int _tmp_2 = __enumTypeConverters.selectorTypeToInt(entity.getSelectorType());
                statement.bindLong(4, _tmp_2);
                // The fragment specification is optional. A null from the converter is stored as
                // SQL NULL rather than as a number.
                final Integer _tmp_3 = __enumTypeConverters.fragmentSelectorTypeToInt(entity.getFragmentSpecificationType());
                if (_tmp_3 == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, _tmp_3);
                }
                statement.bindString(6, entity.getValue());
                statement.bindString(7, entity.getId());
                // Booleans are stored as 1 or 0, the values that the synced = 0 and deleted = 0
                // filters compare against.
                final int _tmp_4 = entity.getSynced() ? 1 : 0;
                statement.bindLong(8, _tmp_4);
                final int _tmp_5 = entity.getDeleted() ? 1 : 0;
                statement.bindLong(9, _tmp_5);
            }
        };
        this.__deletionAdapterOfMarkingEntity = new EntityDeletionOrUpdateAdapter<MarkingEntity>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                return "DELETE FROM `marking` WHERE `marking_id` = ?";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final MarkingEntity entity) {
                statement.bindString(1, entity.getId());
            }
        };
        this.__preparedStmtOfSetDeleted = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                return "UPDATE marking SET deleted = 1 WHERE marking_id = ?";
            }
        };
        this.__preparedStmtOfSetDeletedByType = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                return "UPDATE marking SET deleted = 1 WHERE order_id = ? AND marking_type = ?";
            }
        };
        this.__preparedStmtOfHardDeleteUnsyncedByType = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                return "DELETE FROM marking WHERE synced = 0 AND order_id = ? AND marking_type = ?";
            }
        };
    }

    // The row is written or replaced in its own transaction. Room's assertNotSuspendingTransaction
    // check runs before the transaction begins.
    @Override
    public void insert(final MarkingEntity marking) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfMarkingEntity.insert(marking);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Removes the row outright, unlike setDeleted. An entity whose marking_id matches no row
    // changes nothing and does not throw.
    @Override
    public void delete(final MarkingEntity marking) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfMarkingEntity.handle(marking);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Runs the interface's default body in a transaction. If the body throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back everything it wrote,
    // including writes made by nested DAO calls, whose own begin and end join this outer
    // transaction.
    @Override
    public void insertInternal(final MarkingEntity marking) {
        __db.beginTransaction();
        try {
            MarkingDao.super.insertInternal(marking);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Whatever the default body does with both iterables commits together, or none of it does when
    // the body throws.
    @Override
    public void saveSynchronized(final Iterable<MarkingEntity> markings, final Iterable<MarkingEntity> hardDelete) {
        __db.beginTransaction();
        try {
            MarkingDao.super.saveSynchronized(markings, hardDelete);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // The saves and the deleted flags set by the default body form one transaction, so neither
    // part is kept without the other.
    @Override
    public void saveAndSetDeleted(final Iterable<MarkingEntity> markings, final Iterable<String> deleted) {
        __db.beginTransaction();
        try {
            MarkingDao.super.saveAndSetDeleted(markings, deleted);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Example: a row with deleted = 0 gets deleted = 1. getAll and the unsynchronized queries stop
    // returning it, but the row stays in the table. An id that matches no row updates nothing.
    @Override
    public void setDeleted(final String id) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetDeleted.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, id);
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfSetDeleted.release(_stmt);
        }
    }

    // Flags all rows that match both the order and the converted marking type.
    @Override
    public void setDeletedByType(final String orderId, final MarkingType markingType) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetDeletedByType.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, orderId);
        _argIndex = 2;
        final int _tmp = __enumTypeConverters.markingTypeToInt(markingType);
        _stmt.bindLong(_argIndex, _tmp);
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfSetDeletedByType.release(_stmt);
        }
    }

    // Only rows with synced = 0 are removed, so markings that were already sent remain.
    @Override
    public void hardDeleteUnsyncedByType(final String orderId, final MarkingType markingType) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfHardDeleteUnsyncedByType.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, orderId);
        _argIndex = 2;
        final int _tmp = __enumTypeConverters.markingTypeToInt(markingType);
        _stmt.bindLong(_argIndex, _tmp);
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfHardDeleteUnsyncedByType.release(_stmt);
        }
    }

    // Environment is the raw integer, so callers must pass the value environmentToInt produces for
    // it. Flagged rows are left out, and an order without markings gives an empty list.
    @Override
    public List<MarkingEntity> getAll(final String orderId, final int environment) {
        final String _sql = "SELECT * FROM marking WHERE environment = ? AND deleted = 0 AND order_id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, environment);
        _argIndex = 2;
        _statement.bindString(_argIndex, orderId);
        return __queryMarkingEntities(_statement);
    }

    // Spans every order in the environment. It returns rows that were never synced and are not
    // flagged as deleted.
    @Override
    public List<MarkingEntity> getAllUnsynchronized(final int environment) {
        final String _sql = "SELECT * FROM marking WHERE synced = 0 AND environment = ?  AND deleted = 0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, environment);
        return __queryMarkingEntities(_statement);
    }

    // The same filter as getAllUnsynchronized, narrowed to one order.
    @Override
    public List<MarkingEntity> getUnsynchronized(final int environment, final String orderId) {
        final String _sql = "SELECT * FROM marking WHERE synced = 0 AND environment = ?  AND deleted = 0 AND order_id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, environment);
        _argIndex = 2;
        _statement.bindString(_argIndex, orderId);
        return __queryMarkingEntities(_statement);
    }

    // The IN list gets one placeholder per id, so the statement is compiled on each call. Example:
    // ids [a, b, c] give "IN (?,?,?)", bound to positions 1, 2 and 3. Ids that match no row change
    // nothing.
    @Override
    public void setSynchronized(final List<String> ids) {
        __db.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE marking SET synced = 1 WHERE marking_id IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (String _item : ids) {
            _stmt.bindString(_argIndex, _item);
            _argIndex++;
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Runs a SELECT * on the marking table and reads every row; the statement is released after.
     */
    private List<MarkingEntity> __queryMarkingEntities(final RoomSQLiteQuery _statement) {
        __db.assertNotSuspendingTransaction();
        // Runs the query as given; the cursor is read below and closed in finally.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Each column index is looked up once by name, not once per row, and the lookup throws
            // if the result set lacks that column.
            final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
            final int _cursorIndexOfEnvironment = CursorUtil.getColumnIndexOrThrow(_cursor, "environment");
            final int _cursorIndexOfMarkingType = CursorUtil.getColumnIndexOrThrow(_cursor, "marking_type");
            final int _cursorIndexOfSelectorType = CursorUtil.getColumnIndexOrThrow(_cursor, "selectorType");
            final int _cursorIndexOfFragmentSpecificationType = CursorUtil.getColumnIndexOrThrow(_cursor, "fragmentSpecificationType");
            final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "marking_id");
            final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
            final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
            // The list is sized from the row count so that it does not grow while rows are added.
            final List<MarkingEntity> _result = new ArrayList<MarkingEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final MarkingEntity _item;
                final String _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId);
                final Environment _tmpEnvironment;
                final int _tmp = _cursor.getInt(_cursorIndexOfEnvironment);
                _tmpEnvironment = __enumTypeConverters.intToEnvironment(_tmp);
                final MarkingType _tmpMarkingType;
                final int _tmp_1 = _cursor.getInt(_cursorIndexOfMarkingType);
                _tmpMarkingType = __enumTypeConverters.intToMarkingType(_tmp_1);
                final SelectorType _tmpSelectorType;
                final int _tmp_2 = _cursor.getInt(_cursorIndexOfSelectorType);
                _tmpSelectorType = __enumTypeConverters.intToSelectorType(_tmp_2);
                final FragmentSpecificationType _tmpFragmentSpecificationType;
                final Integer _tmp_3;
                // A NULL fragment stays a null Integer, because getInt would give 0, which the
                // converter would turn into an actual type.
                if (_cursor.isNull(_cursorIndexOfFragmentSpecificationType)) {
                    _tmp_3 = null;
                } else {
                    _tmp_3 = _cursor.getInt(_cursorIndexOfFragmentSpecificationType);
                }
                _tmpFragmentSpecificationType = __enumTypeConverters.intToFragmentSelectorType(_tmp_3);
                final String _tmpValue = _cursor.getString(_cursorIndexOfValue);
                final String _tmpId = _cursor.getString(_cursorIndexOfId);
                // Any nonzero stored value reads as true.
                final boolean _tmpSynced = _cursor.getInt(_cursorIndexOfSynced) != 0;
                final boolean _tmpDeleted = _cursor.getInt(_cursorIndexOfDeleted) != 0;
                _item = new MarkingEntity(_tmpOrderId, _tmpEnvironment, _tmpMarkingType, _tmpSelectorType, _tmpFragmentSpecificationType, _tmpValue, _tmpId, _tmpSynced, _tmpDeleted);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the pooled query released even when a conversion throws
            // partway through.
            _cursor.close();
            _statement.release();
        }
    }

    // Declares that no extra type converters have to be supplied when the database is built.
    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
