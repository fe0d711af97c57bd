/*
 * Converts nullable Date values to and from epoch-millisecond Long columns for Room; null stays
 * null.
 */
package com.evnedor.readercomponent.persistence

import androidx.room.TypeConverter

import java.util.Date

internal class DateTypeConverter {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? = value?.let { Date(it) }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? = date?.time
}
