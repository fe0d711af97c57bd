/*
 * Wraps an order's id, expiration date and environment as a MediaFile whose stream URI
 * StreamingApiService derives from id and environment, and makes it Parcelable. Only the three
 * constructor values are written, so the URI is rebuilt when the order is unparcelled.
 */
package com.evnedor.playercomponent.model

import android.os.Parcel
import android.os.Parcelable
import com.evnedor.playercomponent.common.Configuration
import com.evnedor.playercomponent.services.StreamingApiService
import java.util.Date

class EvnedorOrder constructor(override val id: String, val expirationDate: Date, val environment: Configuration.Environment): MediaFile(id,
    StreamingApiService.getOrderStreamUri(id, environment)) {

    /**
     * Writes must stay in the same order as the reads in createFromParcel; the environment is
     * stored as its enum name.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeSerializable(expirationDate)
        parcel.writeString(environment.name)
    }

    companion object CREATOR : Parcelable.Creator<EvnedorOrder> {
        override fun createFromParcel(parcel: Parcel): EvnedorOrder {
            return EvnedorOrder(parcel.readString(), parcel.readSerializable() as Date,
                Configuration.Environment.valueOf(parcel.readString()))
        }

        override fun newArray(size: Int): Array<EvnedorOrder?> {
            return arrayOfNulls(size)
        }
    }
}
