/*
 * Holds one SIP codec's id, name and toggleable enabled flag, which can be serialized with
 * kotlinx.serialization or passed through an Android Parcel.
 */
package com.pelmebex.talker.settings.details

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
class MutableSipCodec(val id: Int, val name: String, var enabled: Boolean) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(name)
        // The flag is written as 1 or 0, and is read back as true for any non-zero int.
        dest.writeInt(if (enabled) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MutableSipCodec> = object : Parcelable.Creator<MutableSipCodec> {
            override fun createFromParcel(source: Parcel): MutableSipCodec {
                // Fields are read in the same order writeToParcel wrote them, and a null name
                // throws IllegalStateException.
                return MutableSipCodec(
                    source.readInt(), checkNotNull(source.readString()),
                    source.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<MutableSipCodec?> {
                return arrayOfNulls(size)
            }
        }
    }
}
