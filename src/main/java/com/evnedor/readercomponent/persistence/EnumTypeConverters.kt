/*
 * Lets Room store the reader's enum types as integer columns by mapping each constant to its
 * ordinal and back. Media, marking, environment and selector types are non-null, while the
 * fragment specification type passes null through unchanged.
 */
package com.evnedor.readercomponent.persistence

import androidx.room.TypeConverter

import com.evnedor.readercomponent.common.Environment
import com.evnedor.readercomponent.model.FragmentSpecificationType
import com.evnedor.readercomponent.model.MarkingType
import com.evnedor.readercomponent.model.MediaType
import com.evnedor.readercomponent.model.SelectorType

internal class EnumTypeConverters {
    @TypeConverter
    fun mediaTypeToInt(value: MediaType) = value.toInt()

    @TypeConverter
    fun intToMediaType(value: Int) = toEnum<MediaType>(value)

    @TypeConverter
    fun fragmentSelectorTypeToInt(value: FragmentSpecificationType?) = value?.toInt()

    @TypeConverter
    fun intToFragmentSelectorType(value: Int?) = value?.let { toEnum<FragmentSpecificationType>(it) }

    @TypeConverter
    fun markingTypeToInt(value: MarkingType) = value.toInt()

    @TypeConverter
    fun intToMarkingType(value: Int) = toEnum<MarkingType>(value)

    @TypeConverter
    fun environmentToInt(value: Environment) = value.toInt()

    @TypeConverter
    fun intToEnvironment(value: Int) = toEnum<Environment>(value)

    @TypeConverter
    fun selectorTypeToInt(value: SelectorType) = value.toInt()

    @TypeConverter
    fun intToSelectorType(value: Int) = toEnum<SelectorType>(value)
}

/**
 * The stored number is the constant's declaration position, so reordering or inserting constants
 * changes what existing rows decode to.
 */
private fun <T: Enum<T>> T.toInt() = ordinal
/**
 * Indexes the declared constants, so 2 yields the third one; a number outside zero until the
 * constant count throws.
 */
private inline fun <reified T: Enum<T>> toEnum(value: Int) = enumValues<T>()[value]
