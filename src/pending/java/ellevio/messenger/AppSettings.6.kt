package ellevio.messenger

import kotlinx.serialization.Serializable

@Serializable
class AppSettings {
	companion object {
		/**
		 * One instance built once with the no-argument constructor; every reader of DEFAULT gets
		 * that same object.
		 */
		val DEFAULT: AppSettings = AppSettings()
	}

	/**
	 * Every field is nullable, so any push switch, sound or content flag here can hold null.
	 */
	@Serializable
	data class JsonPushSettings(
		val enablePushes: Boolean?,
		val enableCallsPushes: Boolean?,
		val enableContactsPushes: Boolean?,
		val enableGroupsPushes: Boolean?,
		val enableChannelsPushes: Boolean?,
		val enablePendingWebchatsPushes: Boolean?,
		val enableWebchatsPushes: Boolean?,
		val enableSystemPushes: Boolean?,
		val callsPushesSound: String?,
		val contactsPushesSound: String?,
		val groupsPushesSound: String?,
		val channelsPushesSound: String?,
		val pendingWebchatsPushesSound: String?,
		val webchatsPushesSound: String?,
		val systemPushesSound: String?,
		val showContactsPushesContent: Boolean?,
		val showGroupsPushesContent: Boolean?,
		val showChannelsPushesContent: Boolean?,
		val showPendingWebchatsPushesContent: Boolean?,
		val showWebchatsPushesContent: Boolean?,
	)

	interface Listener {
		fun onChanged(settings: AppSettings)
	}
}
