/*
 * Stores one row per publication in the publication table, keyed by publicationId. Environment and
 * media type are stored as their names, and the expiry date is stored as a number through
 * DateTypeConverter. insertIfNew only adds publications not already stored, setDownloadId fills in
 * a download id later, and delete removes a row by id. Reads share one row mapper: getById returns
 * the first row or null, getExpired selects rows whose expiry has passed and that have a
 * downloadId or cheaterFileId, and isExpired compares one row's expiry inside SQL. Each write runs
 * in its own transaction.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evnedor.playercomponent.common.Configuration.Environment;
import com.evnedor.readercomponent.model.MediaType;
import com.evnedor.readercomponent.persistence.DateTypeConverter;
import com.evnedor.readercomponent.persistence.entity.PublicationEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Room's generated implementation of {@link PublicationDao}: the SQL of its annotations over the
 * publication table, dates through {@link DateTypeConverter} and enums stored by name (Room's
 * built-in enum conversion, as the database names no enum converter).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PublicationDao_Impl implements PublicationDao {
    // The database that every statement and transaction in this class goes through.
    private final RoomDatabase __db;

    // With OR IGNORE, a row already stored under the same publicationId is kept unchanged and the
    // passed entity is dropped, so insertIfNew never updates a title, key or expiry.
    private final EntityInsertionAdapter<PublicationEntity> __insertionAdapterOfPublicationEntity;

    // Converts expiry dates to the stored number and back. Writes, reads and the date parameters
    // of both expiry queries all use it, so their values compare on one scale.
    private final DateTypeConverter __dateTypeConverter = new DateTypeConverter();

    // Matches on publicationId alone; the other fields of the passed entity play no part.
    private final EntityDeletionOrUpdateAdapter<PublicationEntity> __deletionAdapterOfPublicationEntity;

    private final SharedSQLiteStatement __preparedStmtOfSetDownloadId;

    public PublicationDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfPublicationEntity = new EntityInsertionAdapter<PublicationEntity>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                // Nine placeholders in column order, which bind fills from 1 to 9.
                return "INSERT OR IGNORE INTO `publication` (`publicationId`,`environment`,`contentId`,`title`,`author`,`mediaType`,`expires`,`key`,`downloadId`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final PublicationEntity entity) {
                statement.bindString(1, entity.getId());
                // Enums are bound by name through the private switches below, which throw
                // IllegalArgumentException for a constant they have no case for.
                statement.bindString(2, __Environment_enumToString(entity.getEnvironment()));
                statement.bindString(3, entity.getContentId());
                statement.bindString(4, entity.getTitle());
                statement.bindString(5, entity.getAuthor());
                statement.bindString(6, __MediaType_enumToString(entity.getMediaType()));
                // A null expiry date is stored as SQL NULL.
                final Long _tmp = __dateTypeConverter.dateToTimestamp(entity.getExpirationDate());
                if (_tmp == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, _tmp);
                }
                // The publication key is stored as raw bytes.
                statement.bindBlob(8, entity.getKey());
                // The download id is optional and stays NULL until setDownloadId sets it.
                if (entity.getDownloadId() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, entity.getDownloadId());
                }
            }
        };
        this.__deletionAdapterOfPublicationEntity = new EntityDeletionOrUpdateAdapter<PublicationEntity>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                return "DELETE FROM `publication` WHERE `publicationId` = ?";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final PublicationEntity entity) {
                statement.bindString(1, entity.getId());
            }
        };
        this.__preparedStmtOfSetDownloadId = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // The downloadId placeholder comes first and the id second, which is why
                // setDownloadId binds in that order.
                return "UPDATE publication SET downloadId = ? WHERE publicationId = ?";
            }
        };
    }

    // When the key already exists, the ignored insert still commits and nothing changes.
    @Override
    public void insertIfNew(final PublicationEntity publication) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfPublicationEntity.insert(publication);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Removes the row whose publicationId matches; no match changes nothing.
    @Override
    public void delete(final PublicationEntity publication) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfPublicationEntity.handle(publication);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Example: setDownloadId("p1", 42) runs UPDATE … SET downloadId = 42 WHERE publicationId =
    // "p1". An unknown id updates no rows and does not throw.
    @Override
    public void setDownloadId(final String id, final long downloadId) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetDownloadId.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, downloadId);
        _argIndex = 2;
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
            __preparedStmtOfSetDownloadId.release(_stmt);
        }
    }

    // Returns null when no row has this id.
    @Override
    public PublicationEntity getById(final String id) {
        final String _sql = "SELECT * FROM publication WHERE publicationId = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, id);
        final List<PublicationEntity> _result = __queryPublicationEntities(_statement);
        // publicationId is the key that delete matches on, so the list holds one row at most.
        return _result.isEmpty() ? null : _result.get(0);
    }

    // Example: a row whose expires timestamp is 100 is returned for a date whose timestamp is 200,
    // because 100 < 200. A NULL expiry, or a null date bound as NULL, makes the comparison NULL,
    // so that row is not returned.
    @Override
    public List<PublicationEntity> getExpired(final Date date) {
        final String _sql = "SELECT * FROM publication WHERE expires < ? AND (cheaterFileId IS NOT NULL OR downloadId IS NOT NULL)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        final Long _tmp = __dateTypeConverter.dateToTimestamp(date);
        if (_tmp == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindLong(_argIndex, _tmp);
        }
        return __queryPublicationEntities(_statement);
    }

    // The comparison runs in SQL and yields 1, 0 or NULL for the one matching row.
    @Override
    public boolean isExpired(final String id, final Date date) {
        final String _sql = "SELECT expires < ? FROM publication WHERE publicationId = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        final Long _tmp = __dateTypeConverter.dateToTimestamp(date);
        if (_tmp == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindLong(_argIndex, _tmp);
        }
        _argIndex = 2;
        _statement.bindString(_argIndex, id);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final boolean _result;
            // No matching row gives false. A NULL comparison result, from a NULL expiry or a null
            // date, also gives false, because getInt returns 0 for it.
            if (_cursor.moveToFirst()) {
                final int _tmp_1 = _cursor.getInt(0);
                _result = _tmp_1 != 0;
            } else {
                _result = false;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Runs a SELECT * on the publication table and reads every row; the statement is released
     * after.
     */
    private List<PublicationEntity> __queryPublicationEntities(final RoomSQLiteQuery _statement) {
        // Shared by getById and getExpired. It maps every row in the same way and releases the
        // statement afterwards.
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Each column index is looked up once by name, and the lookup throws if the result set
            // lacks that column.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "publicationId");
            final int _cursorIndexOfEnvironment = CursorUtil.getColumnIndexOrThrow(_cursor, "environment");
            final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentId");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "author");
            final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaType");
            final int _cursorIndexOfExpirationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expires");
            final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
            final int _cursorIndexOfDownloadId = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadId");
            final List<PublicationEntity> _result = new ArrayList<PublicationEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final PublicationEntity _item;
                final String _tmpId = _cursor.getString(_cursorIndexOfId);
                // A stored name that the switch does not know throws IllegalArgumentException,
                // which fails the whole read.
                final Environment _tmpEnvironment = __Environment_stringToEnum(_cursor.getString(_cursorIndexOfEnvironment));
                final String _tmpContentId = _cursor.getString(_cursorIndexOfContentId);
                final String _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                final String _tmpAuthor = _cursor.getString(_cursorIndexOfAuthor);
                final MediaType _tmpMediaType = __MediaType_stringToEnum(_cursor.getString(_cursorIndexOfMediaType));
                final Date _tmpExpirationDate;
                final Long _tmp;
                // A NULL expiry is passed on as null, not as getLong's 0, before the converter
                // turns it into a Date.
                if (_cursor.isNull(_cursorIndexOfExpirationDate)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfExpirationDate);
                }
                _tmpExpirationDate = __dateTypeConverter.fromTimestamp(_tmp);
                final byte[] _tmpKey = _cursor.getBlob(_cursorIndexOfKey);
                final Long _tmpDownloadId;
                // A NULL download id becomes null rather than 0.
                if (_cursor.isNull(_cursorIndexOfDownloadId)) {
                    _tmpDownloadId = null;
                } else {
                    _tmpDownloadId = _cursor.getLong(_cursorIndexOfDownloadId);
                }
                _item = new PublicationEntity(_tmpId, _tmpEnvironment, _tmpContentId, _tmpTitle, _tmpAuthor, _tmpMediaType, _tmpExpirationDate, _tmpKey, _tmpDownloadId);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the pooled query released even when a conversion throws.
            _cursor.close();
            _statement.release();
        }
    }

    // Declares that no extra type converters have to be supplied when the database is built.
    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    // Produces the exact names that the reading switch below accepts. A new Environment constant
    // needs a case in both switches.
    private String __Environment_enumToString(@NonNull final Environment _value) {
        switch (_value) {
            case LIVE: return "LIVE";
            case QA: return "QA";
            default: throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
        }
    }

    // Produces the exact names that __MediaType_stringToEnum accepts. A new MediaType constant
    // needs a case in both switches.
    private String __MediaType_enumToString(@NonNull final MediaType _value) {
        switch (_value) {
            case UNKNOWN: return "UNKNOWN";
            case EPUB: return "EPUB";
            case PDF: return "PDF";
            default: throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
        }
    }

    // The match is exact and case-sensitive, so a stored "live" would throw.
    private Environment __Environment_stringToEnum(@NonNull final String _value) {
        switch (_value) {
            case "LIVE": return Environment.LIVE;
            case "QA": return Environment.QA;
            default: throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
        }
    }

    // The match is exact and case-sensitive, so any other stored text throws.
    private MediaType __MediaType_stringToEnum(@NonNull final String _value) {
        switch (_value) {
            case "UNKNOWN": return MediaType.UNKNOWN;
            case "EPUB": return MediaType.EPUB;
            case "PDF": return MediaType.PDF;
            default: throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
        }
    }
}
