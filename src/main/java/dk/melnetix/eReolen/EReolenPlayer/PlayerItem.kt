/*
 * Holds the display data for an item, namely its title, optional author, optional cover URL and
 * optional media file. These are flattened into a Parcel so the item can travel in an Intent extra
 * to AudioPlayerService.
 */
package dk.melnetix.eReolen.EReolenPlayer

import android.os.Parcel
import android.os.Parcelable
import com.evnedor.playercomponent.model.MediaFile

open class PlayerItem(
    val title: String,
    val author: String?,
    val coverImageUrl: String?,
    val mediaFile: MediaFile?
) : Parcelable {
  override fun describeContents(): Int {
    return 0
  }

  /**
   * The fields are written in the same order createFromParcel reads them, and changing one order
   * without the other mixes up the fields.
   */
  override fun writeToParcel(out: Parcel, flags: Int) {
    out.writeString(title)
    out.writeString(author)
    out.writeString(coverImageUrl)
    out.writeParcelable(mediaFile, flags)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<PlayerItem> =
        object : Parcelable.Creator<PlayerItem> {
          override fun createFromParcel(parcel: Parcel): PlayerItem = parcel.run {
            PlayerItem(
                readString()!!,
                readString(),
                readString(),
                readParcelable(PlayerItem::class.java.classLoader)
            )
          }

          override fun newArray(size: Int): Array<PlayerItem?> = arrayOfNulls(size)
        }
  }
}
