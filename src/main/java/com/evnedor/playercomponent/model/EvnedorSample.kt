/*
 * Wraps a sample identifier and environment as a MediaFile whose stream URI StreamingApiService
 * derives from both, and makes it Parcelable by writing just those two values.
 */
package com.evnedor.playercomponent.model

import android.os.Parcel
import android.os.Parcelable
import com.evnedor.playercomponent.common.Configuration
import com.evnedor.playercomponent.services.StreamingApiService

class EvnedorSample constructor(val identifier: String, val environment: Configuration.Environment): MediaFile(
    StreamingApiService.getSampleStreamUri(identifier, environment)) {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(identifier)
        parcel.writeString(environment.name)
    }

    companion object CREATOR : Parcelable.Creator<EvnedorSample> {
        override fun createFromParcel(parcel: Parcel): EvnedorSample {
            // Reads in write order; valueOf throws IllegalArgumentException if the stored name
            // matches no Environment constant.
            return EvnedorSample(parcel.readString(),
                Configuration.Environment.valueOf(parcel.readString()))
        }

        override fun newArray(size: Int): Array<EvnedorSample?> {
            return arrayOfNulls(size)
        }
    }
}
