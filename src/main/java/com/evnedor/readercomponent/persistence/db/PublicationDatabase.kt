/*
 * Builds one Room database, publications.db, on first use; it holds the publication table with the
 * date converter and provides its PublicationDao.
 */
package com.evnedor.readercomponent.persistence.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import com.evnedor.readercomponent.persistence.DateTypeConverter
import com.evnedor.readercomponent.persistence.dao.PublicationDao
import com.evnedor.readercomponent.persistence.entity.PublicationEntity

@Database(entities = [PublicationEntity::class], version = 1)
@TypeConverters(DateTypeConverter::class)
internal abstract class PublicationDatabase : RoomDatabase() {
    abstract fun publicationDao(): PublicationDao

    companion object {
        private var instance: PublicationDatabase? = null

        /**
         * Later calls skip the lock once the instance exists; the re-check under the lock means
         * only the first caller builds it.
         */
        fun getInstance(context: Context): PublicationDatabase {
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
         * The application context outlives any activity, so holding it in the static instance ties
         * nothing shorter-lived to the database.
         */
        private fun buildDatabase(context: Context): PublicationDatabase {
            return Room.databaseBuilder(
                context.applicationContext,
                PublicationDatabase::class.java, "publications.db")
                .build()
        }
    }
}
