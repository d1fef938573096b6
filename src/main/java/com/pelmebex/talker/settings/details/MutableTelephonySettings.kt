/*
 * Holds editable telephony settings (incoming call route, a list of call receivers and an outgoing
 * number) and moves them through Android Parcels as well as kotlinx serialization. The write and
 * read sides of each CREATOR handle the same fields in the same order, so the two must change
 * together. Each receiver carries its schedule inside the parcel as a JSON string. If that string
 * is missing, empty or fails to decode, reading throws instead of returning a receiver without a
 * schedule.
 */
package com.pelmebex.talker.settings.details

import android.os.Parcel
import android.os.Parcelable

import com.pelmebex.talker.App
import com.pelmebex.talker.R

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable

import ellevio.config.BuildType
import ellevio.messenger.MutableSchedule
import ellevio.serialization.scheduleJson
import ellevio.singletons.Log

@Serializable
class MutableTelephonySettings(
    @JvmField var incomingRouteTo: TelephonySettings.IncomingRouteTo,
    @JvmField var callsReceivers: MutableList<CallsReceiver>,
    @JvmField var outgoingNumber: String,
) : Parcelable {

    override fun describeContents() = 0

    /**
     * The order of fields here is the parcel layout. createFromParcel reads the ordinal, the list
     * and the string in this sequence, so changing one side only breaks every later read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // The route travels as its ordinal, so reordering the enum constants changes what existing
        // parcels decode to.
        writeInt(incomingRouteTo.ordinal)
        writeTypedList(callsReceivers)
        writeString(outgoingNumber)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<MutableTelephonySettings> = object : Parcelable.Creator<MutableTelephonySettings> {

            override fun createFromParcel(source: Parcel): MutableTelephonySettings = MutableTelephonySettings(
                incomingRouteTo = TelephonySettings.IncomingRouteTo.byOrdinal(source.readInt()),
                callsReceivers = checkNotNull(source.createTypedArrayList(CallsReceiver.CREATOR)),
                outgoingNumber = checkNotNull(source.readString()),
            )

            override fun newArray(size: Int): Array<MutableTelephonySettings?> = arrayOfNulls(size)

        }

    }

    @Serializable
    class CallsReceiver(
        @JvmField val id: Long,
        @JvmField var account: String,
        @JvmField var protocol: String,
        @JvmField var enabled: Boolean,
        @JvmField var timeout: Int,
        @JvmField var schedule: MutableSchedule
    ) : Parcelable {

        override fun describeContents() = 0

        /**
         * A parcel cannot hold a MutableSchedule directly, so the schedule is written as JSON text
         * and the boolean as 1 or 0.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
            writeLong(id)
            writeString(account)
            writeString(protocol)
            writeInt(if (enabled) 1 else 0)
            writeInt(timeout)
            writeString(scheduleJson.encodeToString(MutableSchedule.serializer(), schedule))
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<CallsReceiver> = object : Parcelable.Creator<CallsReceiver> {

                override fun createFromParcel(source: Parcel): CallsReceiver {
                    return CallsReceiver(
                        id = source.readLong(),
                        account = checkNotNull(source.readString()),
                        protocol = checkNotNull(source.readString()),
                        enabled = source.readInt() != 0,
                        timeout = source.readInt(),
                        schedule = checkNotNull(source.readString().let { string ->
                            if (string.isNullOrEmpty()) {
                                null
                            } else {
                                try {
                                    // The nullable serializer also accepts a JSON null literal,
                                    // and that result then fails checkNotNull.
                                    scheduleJson.decodeFromString(MutableSchedule.serializer().nullable, string)
                                } catch (e: Exception) {
                                    // A malformed schedule is logged as a warning and becomes
                                    // null, so checkNotNull then throws.
                                    Log.w(MutableSchedule::class.java.name, e)
                                    BuildType.devFeatures.logs.showValidationExceptions
                                    null
                                }
                            }
                        })
                    )
                }

                override fun newArray(size: Int): Array<CallsReceiver?> = arrayOfNulls(size)

            }

            // a timeout of 0 is displayed as 120
            fun formatTimeout(value: Int): String = if (value == 0) {
                // Here formatTimeout(0) gives the same text as formatTimeout(120).
                App.resources.getString(R.string.telephony_call_receiver_timeout_time_fmt, 120)
            } else {
                App.resources.getString(R.string.telephony_call_receiver_timeout_time_fmt, value)
            }

        }
    }

}
