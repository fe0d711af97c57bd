/*
 * Provides one process-wide Room database file for order expiry rows and converts its Date columns
 * through DateTypeConverter.
 */
package com.evnedor.playercomponent.persistence.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.evnedor.playercomponent.persistence.DateTypeConverter
import com.evnedor.playercomponent.persistence.dao.EvnedorOrderDao
import com.evnedor.playercomponent.persistence.entity.EvnedorOrderEntity

@Database(entities = [EvnedorOrderEntity::class], version = 3)
@TypeConverters(DateTypeConverter::class)
abstract class EvnedorOrderDatabase : RoomDatabase() {
    abstract fun evnedorOrderDao(): EvnedorOrderDao

    companion object {
        /**
         * Volatile means a thread that reads this field without the lock sees only a database that
         * is fully built.
         */
        @Volatile
        private var INSTANCE: EvnedorOrderDatabase? = null

        /**
         * The unlocked read returns at once after the first build. Inside the lock the field is
         * read again, so two threads that race here never both build a database.
         */
        fun getInstance(context: Context): EvnedorOrderDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE
                    ?: buildDatabase(context).also { INSTANCE = it }
            }

        /**
         * Uses the application context, so the long-lived singleton does not keep a shorter-lived
         * context alive.
         */
        private fun buildDatabase(context: Context): EvnedorOrderDatabase {
            return Room.databaseBuilder(
                context.applicationContext,
                EvnedorOrderDatabase::class.java, "orders.db"
            ).build()
        }
    }
}
