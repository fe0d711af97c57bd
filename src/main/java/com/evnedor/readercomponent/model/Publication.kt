package com.evnedor.readercomponent.model

import android.os.Parcel
import android.os.Parcelable
import com.evnedor.readercomponent.common.Environment
import com.evnedor.playercomponent.common.md5

/**
 * Describes a downloadable publication by id, environment, metadata URI and file URI, and makes it
 * Parcelable. writeToParcel and createFromParcel must keep the same four-string order; the
 * subclasses shown write only two strings, so their parcels can be read only by their own CREATOR.
 */
open class Publication(
    open val id: String,
    open val environment: Environment,
    open val metadataUri: String,
    open val fileUri: String
) : Parcelable {

    // The id is derived from the remote metadata URI
    constructor(environment: Environment, remoteUri: String, fileUri: String) :
        this(remoteUri.md5(), environment, remoteUri, fileUri)

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(environment.name)
        parcel.writeString(metadataUri)
        parcel.writeString(fileUri)
    }

    companion object CREATOR : Parcelable.Creator<Publication> {
        override fun createFromParcel(parcel: Parcel): Publication {
            // Each readString()!! throws if a field was written as null, Environment.valueOf
            // throws on an unknown name, and the result is always a base Publication.
            return Publication(
                parcel.readString()!!,
                Environment.valueOf(parcel.readString()!!),
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<Publication?> {
            return arrayOfNulls(size)
        }
    }
}
