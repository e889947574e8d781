/*
 * Carries per-event metric strings for an ad, covering interaction, display and video playback
 * events, and makes them Parcelable so they can be passed in Android Parcels. Every field is a
 * nullable string. writeToParcel writes all 21 fields in constructor order, and CREATOR reads them
 * back in that same order, so adding, removing or reordering a field means changing both sides
 * together. The five playback percentage fields are private and can be read only through
 * getImpressionForPosition.
 */
package flipboard.model

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import flipboard.base.BaseModel

/**
 * CREATOR lives in the companion object as a JvmField, which makes it the static field that
 * Parcelable needs.
 */
@SuppressLint("ParcelCreator")
class AdMetricValues(
        val comment: String?,
        val flip: String?,
        val like: String?,
        val share: String?,
        val unfollow: String?,
        val follow: String?,
        val display: String?,
        val viewed: String?,
        val tap_to_expand: String?,
        private val playback_percent_0: String?,
        private val playback_percent_25: String?,
        private val playback_percent_50: String?,
        private val playback_percent_75: String?,
        private val playback_percent_100: String?,
        val playback_duration: String?,
        val loops: String?,
        val collapse: String?,
        val pause: String?,
        val resume: String?,
        val rewind: String?,
        var ad_unsafe_position: String?) : BaseModel(), Parcelable {
    /**
     * Accepts either a quartile step from 0 to 4 or a percentage of 25, 50, 75 or 100, and 0 means
     * the start in both schemes. For example, 2 and 50 both return playback_percent_50, while 10
     * or -1 throws a RuntimeException instead of returning null. A null result only means that
     * metric was absent.
     */
    fun getImpressionForPosition(position: Int): String? = when (position) {
        0 -> playback_percent_0
        1, 25 -> playback_percent_25
        2, 50 -> playback_percent_50
        3, 75 -> playback_percent_75
        4, 100 -> playback_percent_100
        else -> throw RuntimeException("Unsupported playback_percent")
    }

    companion object {
        /**
         * Reads 21 strings by position into the constructor, and this order must match
         * writeToParcel exactly or values land in the wrong fields.
         */
        @JvmField val CREATOR: Parcelable.Creator<AdMetricValues> = object : Parcelable.Creator<AdMetricValues> {
            override fun createFromParcel(parcel: Parcel): AdMetricValues =
                    AdMetricValues(
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readString())

            override fun newArray(size: Int): Array<AdMetricValues?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * ad_unsafe_position is a var, so the value written is whatever it holds at the moment of
     * writing.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(comment)
        parcel.writeString(flip)
        parcel.writeString(like)
        parcel.writeString(share)
        parcel.writeString(unfollow)
        parcel.writeString(follow)
        parcel.writeString(display)
        parcel.writeString(viewed)
        parcel.writeString(tap_to_expand)
        parcel.writeString(playback_percent_0)
        parcel.writeString(playback_percent_25)
        parcel.writeString(playback_percent_50)
        parcel.writeString(playback_percent_75)
        parcel.writeString(playback_percent_100)
        parcel.writeString(playback_duration)
        parcel.writeString(loops)
        parcel.writeString(collapse)
        parcel.writeString(pause)
        parcel.writeString(resume)
        parcel.writeString(rewind)
        parcel.writeString(ad_unsafe_position)
    }
}
