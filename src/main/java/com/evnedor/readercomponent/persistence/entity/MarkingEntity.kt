/*
 * Defines the Room row for a marking, built from either a server DTO or a ReaderMarking through
 * the companion factories. The order_id, marking_type and marking_id column names are the ones
 * MarkingDao queries use, and order_id is indexed. Markings default to unsynced and not deleted.
 */
package com.evnedor.readercomponent.persistence.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

import com.evnedor.readercomponent.channel.marking.ReaderMarking
import com.evnedor.readercomponent.common.Environment
import com.evnedor.playercomponent.common.md5
import com.evnedor.readercomponent.model.FragmentSpecificationType
import com.evnedor.readercomponent.model.MarkingType
import com.evnedor.readercomponent.model.SelectorType
import com.evnedor.readercomponent.model.api.MarkingResponseApiDto

/**
 * Entity object for a [com.evnedor.readercomponent.model.api.MarkingResponseApiDto] or a [com.evnedor.readercomponent.channel.marking.ReaderMarking]
 */
@Entity(
    tableName = "marking",
    indices = [Index("order_id")])
/**
 * Without an explicit id, the primary key is the md5 of a random number's string; enum fields are
 * stored as ordinals through EnumTypeConverters.
 */
internal data class MarkingEntity(
        @ColumnInfo(name = "order_id")
        val orderId: String,
        val environment: Environment,
        @ColumnInfo(name = "marking_type")
        val markingType: MarkingType,
        val selectorType: SelectorType,
        val fragmentSpecificationType: FragmentSpecificationType?,
        val value: String,
        @PrimaryKey
        @ColumnInfo(name = "marking_id")
        val id: String = Math.random().toString().md5(),
        val synced: Boolean = false,
        val deleted: Boolean = false) {

    companion object {
        /**
         * Keeps the server's id and throws a NullPointerException if the DTO has none; deleted
         * stays false.
         */
        fun fromMarkingDto(marking: MarkingResponseApiDto,
                           orderId: String,
                           environment: Environment,
                           isSynced: Boolean): MarkingEntity =
            MarkingEntity(
                orderId,
                environment,
                marking.markingType,
                marking.selectorType,
                marking.fragmentSpecificationType,
                marking.value,
                marking.id!!,
                isSynced)

        /**
         * The marking's fragmentSpecificationIri is passed as the fragment specification type, and
         * a null id throws.
         */
        fun fromReaderMarking(marking: ReaderMarking, orderId: String, environment: Environment, isSynced: Boolean): MarkingEntity =
            MarkingEntity(
                orderId,
                environment,
                marking.markingType,
                marking.selectorType,
                marking.fragmentSpecificationIri,
                marking.value,
                marking.id!!,
                isSynced)
    }
}
