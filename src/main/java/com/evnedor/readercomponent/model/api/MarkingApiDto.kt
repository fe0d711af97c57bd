/*
 * Carries a marking in serializable form, built by copying fields from a stored marking entity.
 */
package com.evnedor.readercomponent.model.api

import com.evnedor.readercomponent.model.FragmentSpecificationType
import com.evnedor.readercomponent.model.MarkingType
import com.evnedor.readercomponent.model.SelectorType
import com.evnedor.readercomponent.persistence.entity.MarkingEntity
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class MarkingApiDto(
    val id: String?,
    @Contextual
    val markingType: MarkingType,
    @Contextual
    val selectorType: SelectorType,
    @Contextual
    val fragmentSpecificationType: FragmentSpecificationType?,
    val value: String,
    val deleted: Boolean
) {
    companion object {
        /**
         * Copies every field except id unchanged, and deleted markings are copied with their flag
         * rather than filtered out.
         */
        internal fun fromMarkingEntity(marking: MarkingEntity): MarkingApiDto {
            return MarkingApiDto(
                // Ids shorter than 32 characters are sent as null
                id = if (marking.id.length >= 32) marking.id else null,
                markingType = marking.markingType,
                selectorType = marking.selectorType,
                fragmentSpecificationType = marking.fragmentSpecificationType,
                value = marking.value,
                deleted = marking.deleted
            )
        }
    }
}
