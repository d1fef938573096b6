/*
 * Holds a RecyclerView scroll state, made of the adapter position of the first visible item and
 * that item's top offset in pixels, as a Parcelable so it can be stored in saved state.
 */
package ellevio.utils

import android.os.Parcel
import android.os.Parcelable

class RecyclerViewScrollPosition(val position: Int, val topOffset: Int) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(position)
        dest.writeInt(topOffset)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RecyclerViewScrollPosition> = object : Parcelable.Creator<RecyclerViewScrollPosition> {
            override fun createFromParcel(parcel: Parcel): RecyclerViewScrollPosition {
                // Arguments are evaluated left to right, which matches the write order in
                // writeToParcel: position first, then topOffset.
                return RecyclerViewScrollPosition(parcel.readInt(), parcel.readInt())
            }

            override fun newArray(size: Int): Array<RecyclerViewScrollPosition?> {
                return arrayOfNulls(size)
            }
        }
    }
}
