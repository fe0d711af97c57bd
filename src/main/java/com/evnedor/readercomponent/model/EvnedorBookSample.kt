/*
 * Describes a book sample as a Publication built from EndpointService sample URIs, whose id is the
 * md5() of the metadata URI rather than identifier. Parcelling writes identifier, then the
 * environment name, and createFromParcel reads them in that order, so id and URIs are recomputed.
 */
package com.evnedor.readercomponent.model

import android.os.Parcel
import android.os.Parcelable
import com.evnedor.readercomponent.common.Environment
import com.evnedor.readercomponent.services.EndpointService

class EvnedorBookSample(val identifier: String, override val environment: Environment) :
    Publication(
        environment,
        EndpointService.getSampleMetadataUri(identifier, environment),
        EndpointService.getSampleFileUri(identifier, environment)
    ) {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(identifier)
        parcel.writeString(environment.name)
    }

    companion object CREATOR : Parcelable.Creator<EvnedorBookSample> {
        override fun createFromParcel(parcel: Parcel): EvnedorBookSample {
            // Reading fails if a string is null or names no Environment constant.
            return EvnedorBookSample(
                parcel.readString()!!,
                Environment.valueOf(parcel.readString()!!)
            )
        }

        override fun newArray(size: Int): Array<EvnedorBookSample?> {
            return arrayOfNulls(size)
        }
    }
}
