package com.evnedor.readercomponent.model.api

import com.evnedor.readercomponent.model.FragmentSpecificationType
import com.evnedor.readercomponent.model.MarkingType
import com.evnedor.readercomponent.model.SelectorType
import com.evnedor.readercomponent.persistence.entity.MarkingEntity
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * A [MarkingApiDto] with the order it belongs to, since one synchronization posts the markings of
 * many orders.
 */
@Serializable
data class OrderMarkingApiDto(
    val orderId: String,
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
         * Fields as [MarkingApiDto.fromMarkingEntity] maps them, plus the entity's order id.
         */
        internal fun fromMarkingEntity(marking: MarkingEntity): OrderMarkingApiDto {
            // The shared mapping keeps both DTOs under the same field rules. Only orderId comes
            // from the entity directly.
            val dto = MarkingApiDto.fromMarkingEntity(marking)
            return OrderMarkingApiDto(
                orderId = marking.orderId,
                id = dto.id,
                markingType = dto.markingType,
                selectorType = dto.selectorType,
                fragmentSpecificationType = dto.fragmentSpecificationType,
                value = dto.value,
                deleted = dto.deleted
            )
        }
    }
}
