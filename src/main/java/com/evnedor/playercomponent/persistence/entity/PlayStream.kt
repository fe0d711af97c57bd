/*
 * Stores one playback session for an order: where it started, where it ended, when it was last
 * updated and whether it has been synced.
 */
package com.evnedor.playercomponent.persistence.entity

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import java.util.Date

@Entity
data class PlayStream(
    val orderId: String,
    var environment: Int,
    var updated: Date? = null,
    val startPositionMs: Long,
    var endPositionMs: Long? = null
) {
    /**
     * This field is not stored, so a row read back gets the time of loading, not the time of
     * creation.
     */
    @Ignore
    var created: Date = Date()

    /**
     * A value of 0 lets Room assign a new rowid on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    var synced: Boolean = false
}
