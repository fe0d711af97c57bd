/*
 * Room access to the publication table: lookup by id, an insert that keeps any existing row,
 * recording a download id, expiry checks and deletion.
 */
package com.evnedor.readercomponent.persistence.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy.Companion.IGNORE
import androidx.room.Query

import com.evnedor.readercomponent.persistence.entity.PublicationEntity

import java.util.Date

@Dao
internal interface PublicationDao {
    @Query("SELECT * FROM publication WHERE publicationId = :id")
    fun getById(id: String): PublicationEntity?

    @Query("""SELECT * FROM publication WHERE expires < :date AND (cheaterFileId IS NOT NULL OR downloadId IS NOT NULL)""")
    fun getExpired(date: Date = Date()): List<PublicationEntity>

    @Insert(onConflict = IGNORE)
    fun insertIfNew(publication: PublicationEntity)

    @Query("UPDATE publication SET downloadId = :downloadId WHERE publicationId = :id")
    fun setDownloadId(id: String, downloadId: Long)

    /**
     * Returns the SQL comparison as a Boolean; the default date is taken at call time, so expiry
     * is judged against now.
     */
    @Query("""SELECT expires < :date FROM publication WHERE publicationId = :id""")
    fun isExpired(id: String, date: Date = Date()): Boolean

    @Delete
    fun delete(publication: PublicationEntity)
}
