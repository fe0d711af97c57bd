/*
 * Room access to the marking table, whose queries filter by environment, order and the synced and
 * deleted flags. Removal is mostly a deleted flag rather than a row delete. The transactional
 * helpers write through insertInternal, so each order keeps only the newest reading position not
 * flagged deleted.
 */
package com.evnedor.readercomponent.persistence.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy.Companion.REPLACE
import androidx.room.Query
import androidx.room.Transaction

import com.evnedor.readercomponent.model.MarkingType
import com.evnedor.readercomponent.persistence.entity.MarkingEntity

@Dao
internal interface MarkingDao {
    @Query("UPDATE marking SET synced = 1 WHERE marking_id IN (:ids)")
    fun setSynchronized(ids: List<String>)

    @Query("UPDATE marking SET deleted = 1 WHERE marking_id = :id")
    fun setDeleted(id: String)

    @Query("UPDATE marking SET deleted = 1 WHERE order_id = :orderId AND marking_type = :markingType")
    fun setDeletedByType(orderId: String, markingType: MarkingType)

    /**
     * Only rows with synced = 0 are removed; synced rows are left for setDeletedByType to flag.
     */
    @Query("DELETE FROM marking WHERE synced = 0 AND order_id = :orderId AND marking_type = :markingType")
    fun hardDeleteUnsyncedByType(orderId: String, markingType: MarkingType)

    @Query("SELECT * FROM marking WHERE environment = :environment AND deleted = 0 AND order_id = :orderId")
    fun getAll(orderId: String, environment: Int): List<MarkingEntity>

    @Query("SELECT * FROM marking WHERE synced = 0 AND environment = :environment  AND deleted = 0")
    fun getAllUnsynchronized(environment: Int): List<MarkingEntity>

    @Query("SELECT * FROM marking WHERE synced = 0 AND environment = :environment  AND deleted = 0 AND order_id = :orderId")
    fun getUnsynchronized(environment: Int, orderId: String): List<MarkingEntity>

    @Insert(onConflict = REPLACE)
    fun insert(marking: MarkingEntity)

    @Delete
    fun delete(marking: MarkingEntity)

    /**
     * For a reading position, unsynced ones of the order are deleted and synced ones flagged
     * before the insert, all in one transaction; REPLACE then overwrites any row with the same
     * marking_id.
     */
    @Transaction
    fun insertInternal(marking: MarkingEntity) {
        // A new reading position replaces the earlier ones of the same order
        if (marking.markingType == MarkingType.READING_POSITION) {
            hardDeleteUnsyncedByType(marking.orderId, MarkingType.READING_POSITION)
            setDeletedByType(marking.orderId, MarkingType.READING_POSITION)
        }

        insert(marking)
    }

    /**
     * Atomically add/update all markings.
     */
    @Transaction
    fun saveSynchronized(markings: Iterable<MarkingEntity>, hardDelete: Iterable<MarkingEntity>) {
        // Hard deletes run before the inserts, so a marking in both lists ends up stored.
        for (marking in hardDelete) {
            delete(marking)
        }
        for (marking in markings) {
            insertInternal(marking)
        }
    }

    @Transaction
    fun saveAndSetDeleted(markings: Iterable<MarkingEntity>, deleted: Iterable<String>) {
        // Ids are flagged before inserting, so an id that is also in markings ends up with the new
        // row's deleted value, since REPLACE overwrites the flag.
        for (id in deleted) {
            setDeleted(id)
        }
        for (marking in markings) {
            insertInternal(marking)
        }
    }
}
