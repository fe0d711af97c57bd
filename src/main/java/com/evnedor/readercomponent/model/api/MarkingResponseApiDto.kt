/*
 * Holds one marking as decoded from an API response by kotlinx.serialization, and the three
 * contextual fields require serializers registered in the serializers module of the Json instance
 * used.
 */
package com.evnedor.readercomponent.model.api

import com.evnedor.readercomponent.model.FragmentSpecificationType
import com.evnedor.readercomponent.model.MarkingType
import com.evnedor.readercomponent.model.SelectorType
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * No field has a default, so under default Json settings every key must be present, even the
 * nullable ones.
 */
@Serializable
internal data class MarkingResponseApiDto(
    val id: String?,
    @Contextual
    val markingType: MarkingType,
    @Contextual
    val selectorType: SelectorType,
    @Contextual
    val fragmentSpecificationType: FragmentSpecificationType?,
    val value: String,
)
