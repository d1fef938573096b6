/*
 * Holds one contact detail as a value plus a kind string, serializable and parcelable. The same
 * kind string is read as a phone, SIP or email kind through the kind getters, and the value is
 * turned into the matching JSON form, with EMPTY as the fallback.
 */
package ellevio.messenger

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable
import ellevio.api.JsonPersonalContact.JsonEmail
import ellevio.api.JsonPersonalContact.JsonPhone
import ellevio.config.BuildType
import ellevio.singletons.Log

/**
 * This class defines user contact details
 */
@Serializable
class ValueWithKind(val value: String, val kind: String) : Parcelable {

    /**
     * Each getter hands the raw kind string to that kind's byOrdinal lookup.
     */
    val kindAsPhone get() = PhoneKind.byOrdinal(kind)

    val kindAsSip get() = SipKind.byOrdinal(kind)

    val kindAsEmail get() =EmailKind.byOrdinal(kind)

    override fun describeContents(): Int = 0

    /**
     * Writes value then kind; CREATOR reads them back in this order, so both sides must change
     * together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(value)
        dest.writeString(kind)
    }

    /**
     * Starts from a JsonPhone built from EMPTY with empty kind and value; if building from this
     * instance throws, the exception is logged and that empty phone is returned.
     */
    fun toJsonPhone(): JsonPhone {
        var jsonPhone = EMPTY.run {
            JsonPhone(this.kind, this.value)
        }
        try {
            jsonPhone = JsonPhone(this.kind, value)
        } catch (e: Exception) {
            Log.w(JsonPhone::class.java.name, e)
            BuildType.devFeatures.logs.showValidationExceptions
        }

        return jsonPhone
    }

    fun toJsonEmail(): JsonEmail {
        var jsonEmail = EMPTY.run {
            JsonEmail(this.kind, this.value)
        }
        try {
            jsonEmail = JsonEmail(this.kind, value)
        } catch (e: Exception) {
            Log.w(JsonEmail::class.java.name, e)
            BuildType.devFeatures.logs.showValidationExceptions
        }

        return jsonEmail
    }

    /**
     * SIP has no JSON wrapper here, so the bare value is returned.
     */
    fun toJsonSip(): String = this.value

    companion object {
        @JvmStatic
        val EMPTY = ValueWithKind(value = "", kind = "")

        @JvmField
        val CREATOR = object : Parcelable.Creator<ValueWithKind> {
            override fun createFromParcel(parcel: Parcel): ValueWithKind {
                // checkNotNull throws IllegalStateException if the parcel yields a null string.
                val value = checkNotNull(parcel.readString())
                val kind = checkNotNull(parcel.readString())
                return ValueWithKind(value, kind)
            }

            override fun newArray(size: Int) = arrayOfNulls<ValueWithKind?>(size)
        }
    }
}
