/*
 * Holds one reader marking in serializable form and builds it from a stored marking entity.
 */
package com.evnedor.readercomponent.channel.marking

import com.evnedor.readercomponent.model.FragmentSpecificationType
import com.evnedor.readercomponent.model.MarkingType
import com.evnedor.readercomponent.model.SelectorType
import com.evnedor.readercomponent.persistence.entity.MarkingEntity
import kotlinx.serialization.Serializable

/**
 * The kotlinx serialization plugin generates this class's serializer, writing each constructor
 * property as a field under its declared name.
 */
@Serializable
data class ReaderMarking(
    val id: String?,
    val markingType: MarkingType,
    val selectorType: SelectorType,
    val fragmentSpecificationIri: FragmentSpecificationType?,
    val value: String
) {

    companion object {
        /**
         * Copies each entity field one to one, with the entity's fragmentSpecificationType
         * becoming fragmentSpecificationIri; internal visibility limits callers to this module.
         */
        internal fun fromMarkingEntity(marking: MarkingEntity): ReaderMarking {
            return ReaderMarking(
                id = marking.id,
                markingType = marking.markingType,
                selectorType = marking.selectorType,
                fragmentSpecificationIri = marking.fragmentSpecificationType,
                value = marking.value
            )
        }
    }
}
