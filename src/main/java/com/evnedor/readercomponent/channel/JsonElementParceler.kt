/*
 * Parcels a nullable JsonElement as its JSON text. Null is written as a null string, so create
 * maps a missing string back to null and otherwise reparses the text.
 */
package com.evnedor.readercomponent.channel

import android.os.Parcel
import kotlinx.parcelize.Parceler
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

object JsonElementParceler : Parceler<JsonElement?> {

    override fun create(parcel: Parcel): JsonElement? {
        val jsonString = parcel.readString() ?: return null
        return Json.parseToJsonElement(jsonString)
    }

    override fun JsonElement?.write(parcel: Parcel, flags: Int) {
        if (this == null) {
            parcel.writeString(null)
        } else {
            parcel.writeString(toString())
        }
    }
}
