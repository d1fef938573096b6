/*
 * Models a fax message whose stored JSON text is decoded on first use into a Payload with file
 * details and fax status. FaxInfo maps its displayStatus string onto FaxState. The data getter
 * decodes once and caches the result in _data. Missing or undecodable text is logged and replaced
 * by a blank payload in SENDING state, and a comment is dropped when the server toggle for message
 * comments is off.
 */
package ellevio.messenger

import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import ellevio.config
import ellevio.config.BuildType
import ellevio.serialization.json
import ellevio.singletons.Log

class FaxMessage(
	sid: Long?,
	localId: String?,
	stime: Long,
	chatId: String,
	authorAccount: String?,
	payload: String?,
	flags: MsgFlags
) : FileBasedMessage(MsgKind.FAX, sid, localId, stime, chatId, authorAccount, payload, flags, null, null, null) {

	@Serializable
	enum class FaxState(val value: String) {
		UNKNOWN(""),
		SENDING("sending_file"),
		POSTPONED("postponed"),
		PROCESSING("processing"),
		IN_WORK("in_work"),
		SENT("sent"),
		FAILED("failed")
	}

	@Serializable
	class FaxInfo(
		val state: String,
		val displayStatus: String,
		val statusCode: Int? = null,
		val startTime: Long? = null,
		val number: String? = null
	) {
		/**
		 * Derived from displayStatus, not state: "sent" gives SENT, while any unlisted string such
		 * as "queued" gives UNKNOWN.
		 */
		val faxState: FaxState
			get() = when (displayStatus) {
				FaxState.SENDING.value -> FaxState.SENDING
				FaxState.POSTPONED.value -> FaxState.POSTPONED
				FaxState.PROCESSING.value -> FaxState.PROCESSING
				FaxState.IN_WORK.value -> FaxState.IN_WORK
				FaxState.SENT.value -> FaxState.SENT
				FaxState.FAILED.value -> FaxState.FAILED
				else -> FaxState.UNKNOWN
			}
	}

	@Serializable
	class Payload(
		override val url: FileBasedMessage.PayloadLink,
		override val name: String,
		override val size: Long,
		override val isRemote: Boolean = false,
		override val comment: TextMessage.Payload? = null,
		val fax: FaxInfo
	) : FileBasedMessage.Payload()

	/**
	 * Stays null until data is first read; nothing here resets it.
	 */
	private var _data: Payload? = null
	override val data: Payload
		get() {
			if (_data == null) {
				val empty = Payload(
					url = FileBasedMessage.PayloadLink(null, ""),
					name = "",
					size = 0,
					fax = FaxInfo("", FaxState.SENDING.value)
				)

				// Whatever this yields, success or fallback, is cached, so a failed decode is not
				// retried.
				_data = try {
					// A null or empty string throws here, so it takes the same fallback path as
					// malformed JSON.
					val payload = (payload?.takeIf { it.isNotEmpty() }
						?: throw SerializationException("string is null or empty")
							).let { json.decodeFromString<Payload>(it) }

					// Ensure fax field is present
					try {
						val fs = payload.fax.faxState
						if (payload.comment != null && !config.serverToggles.useMessageComment) {
							Payload(payload.url, payload.name, payload.size,
								payload.isRemote, null, payload.fax)
						} else payload
					} catch (e: Throwable) {
						// On failure this keeps the decoded file details but clears the comment
						// and uses blank SENDING fax info.
						Payload(payload.url, payload.name, payload.size,
							payload.isRemote, null, FaxInfo("", FaxState.SENDING.value))
					}

				} catch (e: Exception) {
					Log.w(Payload::class.java.name, e)
					BuildType.devFeatures.logs.showValidationExceptions
					empty
				}
			}
			return _data!!
		}
}
