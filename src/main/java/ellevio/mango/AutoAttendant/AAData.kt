/*
 * Models an auto-attendant configuration (product groups, melodies and call-handling rules)
 * decoded from JSON through the shared scheduleJson instance. fromJson is the entry point: it
 * turns a string into an AAData, or into null when the string is empty or fails to decode. Rules
 * go through AARuleSerializer, while every other nested type uses generated serializers keyed by
 * its SerialName values. Schedule and its Items render readable text by combining Android string
 * resources with formatters built in the shared companion.
 */
package ellevio.mango.AutoAttendant

import android.content.res.Resources
import com.pelmebex.talker.R
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ellevio.config.BuildType
import ellevio.db.FileTransfer
import ellevio.messenger.AADate
import ellevio.messenger.AADateTime
import ellevio.messenger.RawTime
import ellevio.messenger.ScheduleItem
import ellevio.serialization.AARuleSerializer
import ellevio.serialization.scheduleJson
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.contains

@Serializable
data class AAData(
    val groups: List<ProductGroup>,
    val melodies: List<Melody>,
    val rules: List<Rule>
) {
    /**
     * The predicate compares against true, so a rule whose active is null counts the same as
     * false.
     */
    val enabled: Boolean
        get() = rules.contains { it.active == true }

    companion object {
        val EMPTY = AAData(listOf(), listOf(), listOf())
        /**
         * An empty string returns null without any parsing. The target type is nullable, so a JSON
         * literal null also yields null rather than throwing. Any decoding exception is logged as
         * a warning and likewise turns into null, so callers see a single failure value.
         */
        fun fromJson(json: String): AAData? {
            return if (json.isNotEmpty()) {
                try {
                    scheduleJson.decodeFromString<AAData?>(json)
                } catch (e: Exception) {
                    Log.w(AAData::class.java.name, e)
                    // The dev flag is read here, but nothing else is done with it
                    BuildType.devFeatures.logs.showValidationExceptions
                    null
                }
            } else {
                null
            }
        }
    }

    @Serializable
    enum class ActionType {
        @SerialName("end_call")
        END_CALL,

        @SerialName("voice_mail")
        VOICE_MAIL,

        @SerialName("redirect_group")
        REDIRECT_TO_GROUP,

        @SerialName("redirect_member")
        REDIRECT_TO_MEMBER,

        @SerialName("redirect_ext_number")
        REDIRECT_TO_NUMBER,

        @SerialName("send_sms_ext_number")
        NOTIFICATION_SMS,

        @SerialName("send_email")
        NOTIFICATION_EMAIL
    }

    /**
     * Every field defaults to null, so an entry missing any key still decodes.
     */
    @Serializable
    class Action(
        @SerialName("action")
        val type: ActionType? = null,
        val param: String? = null,
        @SerialName("wait_time")
        val timeout: Int? = null
    )

    @Serializable
    enum class CallType {
        @SerialName("incoming")
        INCOMING,

        @SerialName("internal")
        INTERNAL
    }

    @Serializable
    class ProductGroup(
        val id: Long,
        val name: String? = null,
        val extension: String? = null
    )

    @Serializable
    class Melody(
        @SerialName("melody_id")
        val id: Long,
        @SerialName("file_id")
        val fileId: Long? = null,
        val name: String,
        @SerialName("system")
        val isSystem: Boolean
    ) {
        /**
         * Builds the path from the AttendantMelodies cache directory, the fileId and an .mp3
         * suffix. For example, fileId 42 gives that directory path followed by "42.mp3". Without a
         * fileId it returns an empty string, so callers must check for emptiness before touching
         * the file system.
         */
        fun localFile(): String {
            return fileId?.let {
                FileTransfer.buildCacheDirPath("AttendantMelodies") + "$it.mp3"
            } ?: ""
        }

        /**
         * Uses the same directory and id as localFile and differs only in the .part suffix. It
         * also returns an empty string when fileId is null.
         */
        fun tempFile(): String {
            return fileId?.let {
                FileTransfer.buildCacheDirPath("AttendantMelodies") + "$it.part"
            } ?: ""
        }
    }

    /**
     * Encoding and decoding both go through AARuleSerializer, so the wire format of this class is
     * decided there and not by annotations here.
     */
    @Serializable(with = AARuleSerializer::class)
    class Rule(
        val id: Int? = null,
        val name: String,
        val active: Boolean? = null,
        val directions: Set<CallType>,
        val schedule: Schedule? = null,
        val noAnswerTimeout: Int,
        val melody: Long? = null,
        val actions: List<Action>? = null,
        val notifications: List<Action>? = null,
    ) {
        companion object {
            /**
             * The template rule is inactive and unnamed and covers both call directions. It has no
             * schedule, a zero timeout and no melody, a single END_CALL action and no
             * notifications.
             */
            val DEFAULT = Rule(
                null, "", false,
                setOf(CallType.INCOMING, CallType.INTERNAL),
                null, 0, null,
                listOf(Action(ActionType.END_CALL)),
                listOf()
            )
        }
    }

    @Serializable
    class Schedule(
        val from: AADateTime?, val until: AADateTime?, val items: List<Item>?
    ) {
        /**
         * A from/until line appears only when at least one bound is set, and a missing bound is
         * passed to the format as null. Each bound is shifted by Clock.utcToMsk before being
         * formatted with the UTC-zoned formatter. One line per item follows, joined by ",\n". A
         * schedule with no bounds and no items yields an empty string.
         */
        fun toString(resources: Resources): String {
            val lines = mutableListOf<String>()
            if (from != null || until != null) {
                val timeIntervalString = resources.getString(
                    R.string.aa_schedule_format,
                    from?.rawMillis?.let { aaDateTimeAbbrFormat.format(Clock.utcToMsk(it)) },
                    until?.rawMillis?.let { aaDateTimeAbbrFormat.format(Clock.utcToMsk(it)) }
                )
                lines.add(timeIntervalString)
            }
            items?.forEach {
                lines.add(it.toString(resources))
            }
            return lines.joinToString(",\n")
        }

        @Serializable
        data class Item(
            val type: Type,
            val date: AADate? = null,
            val from: RawTime? = null,
            val until: RawTime? = null
        ) {
            /**
             * A missing start falls back to the shared default instead of leaving the start time
             * open.
             */
            val nonnullTimeStart: RawTime
                get() = from ?: ScheduleItem.defaultStartTime

            val nonnullTimeEnd: RawTime
                get() = until ?: ScheduleItem.defaultEndTime

            /**
             * Every type except DATE maps to a string resource id that the trailing let resolves.
             */
            fun typeToString(resources: Resources): String {
                return when (type) {
                    Type.ALL_DAYS -> R.string.telephony_day_all
                    Type.WORK_DAYS -> R.string.telephony_day_working
                    Type.WEEKEND -> R.string.telephony_day_nonworking
                    Type.MONDAY -> R.string.telephony_day_monday
                    Type.TUESDAY -> R.string.telephony_day_tuesday
                    Type.WEDNESDAY -> R.string.telephony_day_wednesday
                    Type.THURSDAY -> R.string.telephony_day_thursday
                    Type.FRIDAY -> R.string.telephony_day_friday
                    Type.SATURDAY -> R.string.telephony_day_saturday
                    Type.SUNDAY -> R.string.telephony_day_sunday
                    // This return leaves typeToString directly, which skips getString. A DATE item
                    // without a date gives an empty string.
                    Type.DATE -> return date?.let { aaDateAbbrFormat.format(it.rawMillis) } ?: ""
                }.let {
                    resources.getString(it)
                }
            }

            /**
             * A missing bound prints as "-". For example, a WORK_DAYS item running from 32,400,000
             * ms until null formats as "09:00" and "-" inside the day-time format, after the
             * work-days label.
             */
            fun toString(resources: Resources): String {
                val fromString = from?.let { aaTimeAbbrFormat.format(it.rawMillis) } ?: "-"
                val untilString = until?.let { aaTimeAbbrFormat.format(it.rawMillis) } ?: "-"
                val typeString = typeToString(resources)

                val rangeString =
                    resources.getString(R.string.telephony_call_receiver_day_time_fmt, fromString, untilString)

                return "$typeString $rangeString"
            }

            companion object {
                val defaultStartTime = RawTime(0)
                /**
                 * The value is 60,000 × (23×60+59) + 1000 = 86,341,000 ms, which is 23:59:01.
                 */
                val defaultEndTime = RawTime(1000 * 60 * (23 * 60 + 59) + 1000)
            }

            /**
             * Constants decode from the numeric strings, not from their position, so the constants
             * can be reordered safely but the strings cannot be changed. Note that SUNDAY is "4",
             * placed before MONDAY.
             */
            @Serializable
            enum class Type {
                @SerialName("1")
                ALL_DAYS,

                @SerialName("2")
                WORK_DAYS,

                @SerialName("3")
                WEEKEND,

                @SerialName("4")
                SUNDAY,

                @SerialName("5")
                MONDAY,

                @SerialName("6")
                TUESDAY,

                @SerialName("7")
                WEDNESDAY,

                @SerialName("8")
                THURSDAY,

                @SerialName("9")
                FRIDAY,

                @SerialName("10")
                SATURDAY,

                @SerialName("11")
                DATE
            }
        }

        companion object {
            /**
             * All three formatters use the UTC zone, so RawTime and AADate millis print without
             * any device-zone shift.
             */
            private val aaDateTimeAbbrFormat = Clock.buildFormat("HH:mm dd MMM yyyy", "UTC")
            val aaDateAbbrFormat = Clock.buildFormat("dd MMM yyyy", "UTC")
            val aaTimeAbbrFormat = Clock.buildFormat("HH:mm", "UTC")
        }
    }
}
