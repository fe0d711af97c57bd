/*
 * Provides one process-wide Room database for playback position rows and upgrades older database
 * files in place. A version 1 file gains the synced column, and a version 2 file gains the
 * environment column. Room chains these steps, so a version 1 file passes through both.
 * getInstance builds the database once, on first use, from the application context.
 */
package com.evnedor.playercomponent.persistence.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.evnedor.playercomponent.common.Configuration
import com.evnedor.playercomponent.persistence.DateTypeConverter
import com.evnedor.playercomponent.persistence.dao.PlayStreamDao
import com.evnedor.playercomponent.persistence.entity.PlayStream

@Database(entities = [PlayStream::class], version = 3)
@TypeConverters(DateTypeConverter::class)
abstract class PlayStreamDatabase : RoomDatabase() {
    abstract fun playStreamDao(): PlayStreamDao

    companion object {
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // NOT NULL with default 0 fills existing rows as unsynced, so getUnsynchronized
                // picks them up after the upgrade.
                database.execSQL("ALTER TABLE PlayStream ADD COLUMN synced INTEGER NOT NULL default 0")
            }
        }

        // Existing rows are treated as belonging to the live environment
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The default stores the enum ordinal, so the meaning of old rows and of
                // getUnsynchronized's environment filter depends on the order of the Environment
                // constants.
                database.execSQL("ALTER TABLE PlayStream ADD COLUMN environment INTEGER NOT NULL default ${Configuration.Environment.LIVE.ordinal}")
            }
        }

        /**
         * Volatile, so the unlocked first check sees only a fully built database; the second check
         * inside synchronized prevents building two databases.
         */
        @Volatile
        private var INSTANCE: PlayStreamDatabase? = null

        fun getInstance(context: Context): PlayStreamDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE
                    ?: buildDatabase(context)
                        .also { INSTANCE = it }
            }

        /**
         * Both migrations are registered so that a file at version 1 or 2 can reach version 3 with
         * its rows kept.
         */
        private fun buildDatabase(context: Context): PlayStreamDatabase {
            return Room.databaseBuilder(
                context.applicationContext,
                PlayStreamDatabase::class.java, "playstreams.db"
            ).addMigrations(MIGRATION_1_2).addMigrations(MIGRATION_2_3).build()
        }
    }
}
