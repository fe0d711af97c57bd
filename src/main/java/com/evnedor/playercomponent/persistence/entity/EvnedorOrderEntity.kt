/*
 * Holds one row per order, keyed by orderId, recording when that order expires.
 */
package com.evnedor.playercomponent.persistence.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "evnedor_order")
data class EvnedorOrderEntity(
    @PrimaryKey val orderId: String,
    var expirationDate: Date
)
