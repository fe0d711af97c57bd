package com.evnedor.playercomponent.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A playable file: its id and the URI it streams from. A file made with only a URI uses the URI
 * as its id.
 */
open class MediaFile(open val id: String, val remoteUri: String) : Parcelable {
    constructor(remoteUri: String) : this(remoteUri, remoteUri)

    /**
     * Writes id, then remoteUri; whatever reads the parcel must take them in this order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(remoteUri)
    }

    override fun describeContents(): Int = 0
}
