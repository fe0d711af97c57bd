/*
 * Opens the publication store through Room at schema version 1. The delegate creates the single
 * publication table and writes the identity hash that Room compares on open. After creation or
 * migration, it checks the table against ten expected columns and no indices. Opening publishes
 * the database to the base class and starts an invalidation tracker on publication. clearAllTables
 * deletes all rows, checkpoints the WAL and vacuums, and publicationDao hands every caller the
 * same lazily built DAO.
 */
package com.evnedor.readercomponent.persistence.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.evnedor.readercomponent.persistence.dao.PublicationDao;
import com.evnedor.readercomponent.persistence.dao.PublicationDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room's generated database for {@link PublicationDatabase}: the publication table that
 * {@link com.evnedor.readercomponent.persistence.dao.PublicationDao}'s SQL names, with a column
 * for each {@link com.evnedor.readercomponent.persistence.entity.PublicationEntity} field (id as
 * publicationId, expirationDate as expires). cheaterFileId, which getExpired tests, has no entity
 * field, so it stays NULL.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PublicationDatabase_Impl extends PublicationDatabase {
    // Read without a lock in publicationDao; being volatile, a non-null value seen there is always
    // a fully built DAO.
    private volatile PublicationDao _publicationDao;

    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
        // Version 1 is compared with the file's stored version; a differing file depends on
        // migrations added to the builder, since getAutoMigrations supplies none.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Ten columns with publicationId as the TEXT primary key. key is a NOT NULL BLOB,
                // while expires, downloadId and cheaterFileId are nullable INTEGERs. There is no
                // index, so lookups on any column but publicationId scan the table.
                db.execSQL("CREATE TABLE IF NOT EXISTS `publication` (`publicationId` TEXT NOT NULL, `environment` TEXT NOT NULL, `contentId` TEXT NOT NULL, `title` TEXT NOT NULL, `author` TEXT NOT NULL, `mediaType` TEXT NOT NULL, `expires` INTEGER, `key` BLOB NOT NULL, `downloadId` INTEGER, `cheaterFileId` INTEGER, PRIMARY KEY(`publicationId`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The hash written here must equal the strings passed after the delegate; a file
                // carrying another hash is refused at open.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'publications-1')");
            }

            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Runs only on a destructive migration: every stored publication, key bytes
                // included, is lost before the callbacks hear of it.
                db.execSQL("DROP TABLE IF EXISTS `publication`");
                // Read once into a local; a null list means no callbacks were registered.
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(@NonNull final SupportSQLiteDatabase db) {
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(@NonNull final SupportSQLiteDatabase db) {
                // Set first, so the tracker and the open callbacks can already query this
                // database.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
                // Room's FTS sync triggers are dropped before migrations; no FTS table is declared
                // here.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
            }

            @Override
            @NonNull
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
                // Each Column is name, SQL type, NOT NULL, primary key position and default; only
                // publicationId has position 1.
                final HashMap<String, TableInfo.Column> _columnsPublication = new HashMap<String, TableInfo.Column>(10);
                _columnsPublication.put("publicationId", new TableInfo.Column("publicationId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPublication.put("environment", new TableInfo.Column("environment", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPublication.put("contentId", new TableInfo.Column("contentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPublication.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPublication.put("author", new TableInfo.Column("author", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPublication.put("mediaType", new TableInfo.Column("mediaType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPublication.put("expires", new TableInfo.Column("expires", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPublication.put("key", new TableInfo.Column("key", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPublication.put("downloadId", new TableInfo.Column("downloadId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPublication.put("cheaterFileId", new TableInfo.Column("cheaterFileId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPublication = new HashSet<TableInfo.ForeignKey>(0);
                // An empty index set: a file whose publication table has gained any index fails
                // validation.
                final HashSet<TableInfo.Index> _indicesPublication = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPublication = new TableInfo("publication", _columnsPublication, _foreignKeysPublication, _indicesPublication);
                // TableInfo.read reads the file's real table; any difference in a column's type,
                // nullability or key position gives an invalid result printing expected against
                // found, and Room then throws rather than open the file.
                final TableInfo _existingPublication = TableInfo.read(db, "publication");
                if (!_infoPublication.equals(_existingPublication)) {
                    return new RoomOpenHelper.ValidationResult(false, "publication(com.evnedor.readercomponent.persistence.entity.PublicationEntity).\n"
                            + " Expected:\n" + _infoPublication + "\n"
                            + " Found:\n" + _existingPublication);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "publications-1", "publications-1");
        // A null name in the configuration yields an in-memory database instead of a file.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        // No shadow tables or views, so only writes to publication invalidate observers.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "publication");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread unless the builder allowed main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        // The delete is committed only if setTransactionSuccessful runs; the finally ends the
        // transaction in every case.
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `publication`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint folds the WAL into the database file so VACUUM can reclaim the freed
            // pages; the returned cursor is closed at once.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM is not allowed inside a transaction, so it is skipped while an outer one is
            // still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Room verifies at startup that the converters this DAO lists were given to the builder.
        _typeConvertersMap.put(PublicationDao.class, PublicationDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    @NonNull
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    @Override
    @NonNull
    public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // No automatic migrations; upgrades depend only on migrations added to the builder.
        return new ArrayList<Migration>();
    }

    @Override
    public PublicationDao publicationDao() {
        // Double-checked locking: the cached DAO is returned without locking, and the check under
        // the lock keeps two racing threads from building two.
        if (_publicationDao != null) {
            return _publicationDao;
        } else {
            synchronized (this) {
                if (_publicationDao == null) {
                    _publicationDao = new PublicationDao_Impl(this);
                }
                return _publicationDao;
            }
        }
    }
}
