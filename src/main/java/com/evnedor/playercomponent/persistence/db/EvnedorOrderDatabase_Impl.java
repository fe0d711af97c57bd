/*
 * Opens and checks the SQLite database behind EvnedorOrderDatabase at schema version 3, with one
 * table, EvnedorOrderEntity, keyed by order_id with a nullable expiration_date. createOpenHelper
 * wires a delegate into Room's open helper: it creates the table and Room's master row on first
 * open, drops it on destructive migration, and on every open compares the live table with the
 * expected columns. onOpen stores the database and starts the invalidation tracker before user
 * callbacks run, so observers of EvnedorOrderEntity work from the first query. The DAO is made
 * once and shared; clearAllTables empties the table and compacts the file off the main thread.
 */
package com.evnedor.playercomponent.persistence.db;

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

import com.evnedor.playercomponent.persistence.dao.EvnedorOrderDao;
import com.evnedor.playercomponent.persistence.dao.EvnedorOrderDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room's generated database for {@link EvnedorOrderDatabase}; its schema holds the columns that
 * {@link EvnedorOrderDao_Impl}'s SQL uses.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class EvnedorOrderDatabase_Impl extends EvnedorOrderDatabase {
    // Volatile so the double-checked creation in evnedorOrderDao() publishes a fully built DAO to
    // other threads.
    private volatile EvnedorOrderDao _evnedorOrderDao;

    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
        // 3 is the schema version; Room compares the identity hash passed after the delegate with
        // the one stored in room_master_table and refuses to open a file whose hash differs.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
                // order_id is the primary key, so each order has at most one row; expiration_date
                // may be null.
                db.execSQL("CREATE TABLE IF NOT EXISTS `EvnedorOrderEntity` (`order_id` TEXT NOT NULL, `expiration_date` INTEGER, PRIMARY KEY(`order_id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on a fixed id keeps exactly one master row holding the
                // identity hash.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'evnedororder-3')");
            }

            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Runs on destructive migration; registered callbacks hear of it only after the
                // table is gone.
                db.execSQL("DROP TABLE IF EXISTS `EvnedorOrderEntity`");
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
                // Stored before the tracker and callbacks run, since both work through the opened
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
                // Room's helper removes any FTS sync triggers before migrations touch the schema.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
            }

            @Override
            @NonNull
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
                final HashMap<String, TableInfo.Column> _columnsEvnedorOrderEntity = new HashMap<String, TableInfo.Column>(2);
                // order_id is NOT NULL and first in the primary key (position 1); expiration_date
                // is nullable and outside the key (position 0).
                _columnsEvnedorOrderEntity.put("order_id", new TableInfo.Column("order_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsEvnedorOrderEntity.put("expiration_date", new TableInfo.Column("expiration_date", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final TableInfo _infoEvnedorOrderEntity = new TableInfo("EvnedorOrderEntity", _columnsEvnedorOrderEntity, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                final TableInfo _existingEvnedorOrderEntity = TableInfo.read(db, "EvnedorOrderEntity");
                // Any difference in name, type, nullability or key position fails validation with
                // the expected and found table in the message, and Room then refuses to open the
                // database.
                if (!_infoEvnedorOrderEntity.equals(_existingEvnedorOrderEntity)) {
                    return new RoomOpenHelper.ValidationResult(false, "EvnedorOrderEntity(com.evnedor.playercomponent.persistence.entity.EvnedorOrderEntity).\n"
                            + " Expected:\n" + _infoEvnedorOrderEntity + "\n"
                            + " Found:\n" + _existingEvnedorOrderEntity);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "evnedororder-3", "evnedororder-3");
        // A null config name gives an in-memory database under SupportSQLiteOpenHelper.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only EvnedorOrderEntity is tracked; there are no shadow tables or views to map.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "EvnedorOrderEntity");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread unless the builder allowed main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `EvnedorOrderEntity`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Checkpointing the write-ahead log moves the deletions into the main file; VACUUM is
            // skipped while an outer transaction is still open, because SQLite cannot vacuum
            // inside one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Room checks at build time that every converter this DAO needs was supplied.
        _typeConvertersMap.put(EvnedorOrderDao.class, EvnedorOrderDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    @NonNull
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migration specs or migrations exist, so upgrades rely on migrations given to the
        // builder or on destructive fallback.
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    @Override
    @NonNull
    public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return new ArrayList<Migration>();
    }

    @Override
    public EvnedorOrderDao evnedorOrderDao() {
        // Double-checked locking: the lock is taken only until the first DAO exists, and every
        // later call returns that one instance.
        if (_evnedorOrderDao != null) {
            return _evnedorOrderDao;
        } else {
            synchronized (this) {
                if (_evnedorOrderDao == null) {
                    _evnedorOrderDao = new EvnedorOrderDao_Impl(this);
                }
                return _evnedorOrderDao;
            }
        }
    }
}
