/*
 * Room data access for stored order expiry rows: it can list rows whose expiry has passed, add
 * rows and remove single rows.
 */
package com.evnedor.playercomponent.persistence.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.evnedor.playercomponent.persistence.entity.EvnedorOrderEntity
import java.util.Date

@Dao
interface EvnedorOrderDao {
    /**
     * The comparison is strict, so an order that expires exactly at the given instant is not
     * returned; the default date is the time of the call.
     */
    @Query("SELECT * FROM evnedor_order WHERE expirationDate < :date")
    fun getExpired(date: Date = Date()): List<EvnedorOrderEntity>

    /**
     * With IGNORE, inserting an orderId that already exists leaves the stored expirationDate as it
     * was.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertIfNew(evnedorOrder: EvnedorOrderEntity)

    @Delete
    fun delete(evnedorOrder: EvnedorOrderEntity)
}
