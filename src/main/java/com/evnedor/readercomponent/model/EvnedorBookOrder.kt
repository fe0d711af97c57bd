/*
 * Describes a book order as a Publication whose metadata and file URIs come from EndpointService
 * for the given id and environment. Only the id and environment name go into a Parcel, and
 * createFromParcel reads them back in that order, so the URIs are derived again.
 */
package com.evnedor.readercomponent.model

import android.os.Parcel
import android.os.Parcelable
import com.evnedor.readercomponent.common.Environment
import com.evnedor.readercomponent.services.EndpointService

class EvnedorBookOrder(
    override val id: String,
    override val environment: Environment
) : Publication(
    id,
    environment,
    EndpointService.getOrderMetadataUri(id, environment),
    EndpointService.getOrderFileUri(id, environment)
) {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(environment.name)
    }

    companion object CREATOR : Parcelable.Creator<EvnedorBookOrder> {
        override fun createFromParcel(parcel: Parcel): EvnedorBookOrder {
            // Throws if either string is null or the name matches no Environment constant.
            return EvnedorBookOrder(parcel.readString()!!, Environment.valueOf(parcel.readString()!!))
        }

        override fun newArray(size: Int): Array<EvnedorBookOrder?> {
            return arrayOfNulls(size)
        }
    }
}
