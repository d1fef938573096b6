package ellevio.messenger

import com.pelmebex.talker.R
import kotlinx.serialization.Serializable
import ellevio.classes.EnumCompanion

class CallMessage() : Message() {
	companion object

	/**
	 * Every field has a default, so keys missing from the JSON decode as null instead of failing.
	 */
	@Serializable
	class JsonPayload(
		val confEvents: Array<Cti.EventHeader>? = null,
		val callRecordType: String? = null,
		val answeredByAccount: String? = null,
		val answeredByDevice: String? = null,
		val wasMissedAndRecalled: Boolean? = null
	) {
		companion object {
			/**
			 * Every field takes its null default, so this instance holds no call details.
			 */
			val EMPTY = JsonPayload()
		}
	}

	enum class MangoCallState(val value: String) {
		MISSED("Missed"),
		CANCELLED("Cancelled"),
		APPEARED("Appeared"),
		CONNECTED("Connected"),
		DISCONNECTED("Disconnected");

		companion object {
			// Build a dictionary (value -> enum member)
			private val lookup = entries.associateBy { it.value }

			// Find a member of the enum by its value, DISCONNECTED if there is none
			fun byOrdinal(value: String?) = lookup[value?:""] ?: DISCONNECTED
		}
	}

	@Serializable
	enum class RecordType(val value: String) {
		UNKNOWN(""),
		RECORD("Record"),
		VOICE_MAIL("VoiceMail");

		/**
		 * Only RECORD and VOICE_MAIL have an icon; UNKNOWN gives null, so callers must handle
		 * having no image.
		 */
		fun toImageResId(): Int? {
			return when (this) {
				RECORD -> R.drawable.icon_record_available
				VOICE_MAIL -> R.drawable.icon_voicemail_available
				else -> null
			}
		}

		companion object: EnumCompanion<RecordType, String>(values().associateBy { it.value }, false)
	}

	enum class CallType {
		CALL,
		VIDEO_CALL,
		CONFERENCE,
		VIDEO_CONFERENCE,
		ROOM,
	}

}
