/*
 * Builds one Room database, markings.db, on first use; it holds the marking table with the date
 * and enum converters and provides its MarkingDao.
 */
package com.evnedor.readercomponent.persistence.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import com.evnedor.readercomponent.persistence.DateTypeConverter
import com.evnedor.readercomponent.persistence.EnumTypeConverters
import com.evnedor.readercomponent.persistence.dao.MarkingDao
import com.evnedor.readercomponent.persistence.entity.MarkingEntity

@Database(entities = [MarkingEntity::class], version = 2)
@TypeConverters(DateTypeConverter::class, EnumTypeConverters::class)
internal abstract class MarkingDatabase : RoomDatabase() {
    abstract fun markingDao(): MarkingDao

    companion object {
        private var instance: MarkingDatabase? = null

        /**
         * The second null test inside the lock stops two threads that both saw null from building
         * two databases; only the first caller's context is ever used.
         */
        fun getInstance(context: Context): MarkingDatabase {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = buildDatabase(context)
                    }
                }
            }
            return instance!!
        }

        /**
         * Uses the application context so the cached instance does not keep the caller's activity
         * or service alive.
         */
        private fun buildDatabase(context: Context): MarkingDatabase {
            return Room.databaseBuilder(
                context.applicationContext,
                MarkingDatabase::class.java, "markings.db")
                .build()
        }
    }
}
