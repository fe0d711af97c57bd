/*
 * Reads and writes playback position rows. A row is inserted when a session starts, and its end
 * position is updated as play goes on, which marks it unsynced. Unsynced rows are later fetched
 * per environment and flagged as synced once handled.
 */
package com.evnedor.playercomponent.persistence.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.evnedor.playercomponent.persistence.entity.PlayStream
import java.util.Date

@Dao
interface PlayStreamDao {
    @Query("SELECT * from PlayStream where ID = :id LIMIT 1")
    fun getById(id: Long): PlayStream

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(playStream: PlayStream): Long

    /**
     * Setting synced to 0 means a changed position is returned again by getUnsynchronized.
     */
    @Query("UPDATE PlayStream SET endPositionMs = :endPositionMs, synced = 0, updated = :updatedTime WHERE ID = :id")
    fun updateEndPosition(id: Long, endPositionMs: Long, updatedTime: Date = Date())

    /**
     * Under DESC, SQLite sorts rows whose updated is still null last. The result is null when the
     * order has no row or when the newest row has no end position.
     */
    @Query("SELECT endPositionMs from PlayStream where orderId = :orderId ORDER BY updated DESC LIMIT 1")
    fun getLatestPosition(orderId: String): Long?

    @Query("SELECT * from PlayStream where environment = :environment AND synced = 0")
    fun getUnsynchronized(environment: Int): List<PlayStream>

    @Query("UPDATE PlayStream SET synced = 1 WHERE ID IN (:ids)")
    fun setSynchronized(ids: List<Long>)
}
