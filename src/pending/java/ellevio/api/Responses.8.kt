package ellevio.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

class Responses {

	/**
	 * Параметры создания пароля на сервере.
	 * @param settings настройки. Null, если параметры не пришли.
	 */
	@Serializable
	class PasswordSettings(val settings: Settings? = null) {

		companion object {
			/**
			 * The escaped $ is a literal character, not a string template.
			 */
			const val PATTERN_SPECIAL = "!@#\$%^&*()-_+{}[]|\\:;<>,./~`\"'=?№"
			/**
			 * Every argument is explicit, so building DEFAULT never runs the Settings defaults
			 * that read DEFAULT.
			 */
			val DEFAULT = PasswordSettings(Settings(12, 128, "?", 12, true))
		}

		/**
		 * A missing min_length or max_length falls back to DEFAULT: 12 and 128.
		 */
		@Serializable
		class Settings(
			@SerialName("min_length")               val minLength: Int = DEFAULT.settings!!.minLength,
			@SerialName("max_length")               val maxLength: Int = DEFAULT.settings!!.maxLength,
			@SerialName("prohibited_characters") val prohibitedChars: String?,
			@SerialName("history_check_depth")      val historyDepth: Int?,
			@SerialName("weak_password_usage")      val checkWeakPassword: Boolean?
		)
	}

	@Serializable
	class PollEvents(
		val history: Array<JsonElement>,
		val lastSid: String
	)

}
