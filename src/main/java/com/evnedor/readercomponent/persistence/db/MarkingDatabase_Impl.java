/*
 * Opens the marking store through Room at schema version 2. The delegate creates the marking table
 * and its order_id index, and stamps Room's master row with an identity hash that Room compares
 * when it opens the file. After creating or migrating the file, it checks the table against the
 * expected columns and index. On open it hands the database to the base class and starts an
 * invalidation tracker on marking, so observers of DAO queries hear of writes. clearAllTables
 * empties the table, then checkpoints and vacuums the file, and markingDao builds one DAO on first
 * request and shares it afterwards.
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

import com.evnedor.readercomponent.persistence.dao.MarkingDao;
import com.evnedor.readercomponent.persistence.dao.MarkingDao_Impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room's generated database for {@link MarkingDatabase}: the marking table of
 * {@link com.evnedor.readercomponent.persistence.entity.MarkingEntity}, enums as ordinals.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MarkingDatabase_Impl extends MarkingDatabase {
    // Volatile, so the lock-free read in markingDao sees a DAO that another thread fully built
    // under the lock.
    private volatile MarkingDao _markingDao;

    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
        // Room compares version 2 with the version stored in the file; an older file goes through
        // the builder's migrations, and getAutoMigrations adds none.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Nine columns, all NOT NULL except fragmentSpecificationType; marking_id is the
                // TEXT primary key, so a row with an existing marking_id conflicts with it. Any
                // change here must be mirrored in onValidateSchema, or a newly created file fails
                // validation.
                db.execSQL("CREATE TABLE IF NOT EXISTS `marking` (`order_id` TEXT NOT NULL, `environment` INTEGER NOT NULL, `marking_type` INTEGER NOT NULL, `selectorType` INTEGER NOT NULL, `fragmentSpecificationType` INTEGER, `value` TEXT NOT NULL, `marking_id` TEXT NOT NULL, `synced` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`marking_id`))");
                // Non-unique, so many markings can share an order; its name, column and sort order
                // must equal the Index built in onValidateSchema.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_marking_order_id` ON `marking` (`order_id`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Room keeps a single master row under the fixed id 42, and INSERT OR REPLACE
                // overwrites it rather than adding another. The hash must equal the strings passed
                // after the delegate, or Room refuses the file when opening it.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'markings-2')");
            }

            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Reached only on a destructive migration: every stored marking is lost, and each
                // registered callback is told after the drop.
                db.execSQL("DROP TABLE IF EXISTS `marking`");
                // The callback list is read once into a local; a null list means none were
                // registered, and the loop is skipped.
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
                // The database is stored before the tracker is set up and the callbacks run, so
                // both can already query through this instance.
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
                // Room's FTS sync triggers are dropped before migrations run; this schema declares
                // no FTS table.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
            }

            @Override
            @NonNull
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
                // Column arguments are name, SQL type, NOT NULL, position in the primary key (0
                // when not part of it) and default; marking_id, at position 1, is the only key
                // column.
                final HashMap<String, TableInfo.Column> _columnsMarking = new HashMap<String, TableInfo.Column>(9);
                _columnsMarking.put("order_id", new TableInfo.Column("order_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMarking.put("environment", new TableInfo.Column("environment", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMarking.put("marking_type", new TableInfo.Column("marking_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMarking.put("selectorType", new TableInfo.Column("selectorType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // The one nullable column, matching the CREATE statement, which gives it no NOT
                // NULL.
                _columnsMarking.put("fragmentSpecificationType", new TableInfo.Column("fragmentSpecificationType", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMarking.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMarking.put("marking_id", new TableInfo.Column("marking_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMarking.put("synced", new TableInfo.Column("synced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMarking.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysMarking = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesMarking = new HashSet<TableInfo.Index>(1);
                _indicesMarking.add(new TableInfo.Index("index_marking_order_id", false, Arrays.asList("order_id"), Arrays.asList("ASC")));
                final TableInfo _infoMarking = new TableInfo("marking", _columnsMarking, _foreignKeysMarking, _indicesMarking);
                // TableInfo.read reads the file's actual columns, foreign keys and indices for
                // marking. Any difference, such as a missing index_marking_order_id, gives an
                // invalid result carrying both descriptions, and Room then throws instead of
                // opening.
                final TableInfo _existingMarking = TableInfo.read(db, "marking");
                if (!_infoMarking.equals(_existingMarking)) {
                    return new RoomOpenHelper.ValidationResult(false, "marking(com.evnedor.readercomponent.persistence.entity.MarkingEntity).\n"
                            + " Expected:\n" + _infoMarking + "\n"
                            + " Found:\n" + _existingMarking);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "markings-2", "markings-2");
        // The helper opens the file named in the configuration; a null name gives an in-memory
        // database.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        // No shadow tables and no views, so the tracker follows only marking, and a write there
        // invalidates its observers.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "marking");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread unless the builder allowed main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        // The finally ends the transaction whether or not the DELETE succeeded; the delete is
        // committed only if setTransactionSuccessful was reached.
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `marking`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // A full checkpoint moves WAL content into the main file before VACUUM shrinks it; the
            // cursor is closed at once, since only the side effect matters.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite cannot VACUUM inside a transaction, so it is skipped while a caller still
            // holds an outer one.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Room checks at startup that each converter class the DAO lists was supplied to the
        // builder.
        _typeConvertersMap.put(MarkingDao.class, MarkingDao_Impl.getRequiredConverters());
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
        return new ArrayList<Migration>();
    }

    @Override
    public MarkingDao markingDao() {
        // Double-checked locking: the fast path returns the cached DAO without locking, and the
        // second null check under the lock stops two threads from each building one.
        if (_markingDao != null) {
            return _markingDao;
        } else {
            synchronized (this) {
                if (_markingDao == null) {
                    _markingDao = new MarkingDao_Impl(this);
                }
                return _markingDao;
            }
        }
    }
}
