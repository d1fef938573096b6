/*
 * Models an SMS chat message whose JSON payload carries the number, body and delivery status. The
 * payload is decoded lazily on the first read of data and then cached, and text returns the
 * decoded body. The status string maps to SmsStatus, with missing or unknown values treated as
 * SENDING.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import ellevio.serialization.getJson
import ellevio.singletons.Log

class SmsMessage(
    sid: Long?, localId: String?, stime: Long,
    chatId: String,
    authorAccount: String?,
    payload: String?,
    flags: MsgFlags
) : Message(
    sid, localId, stime, MsgKind.SMS.value, flags,
    chatId, authorAccount, payload, null, null,
    null
) {
    @Serializable
    enum class SmsStatus(val value: String) {
        SENDING(""),
        SENT("sent"),
        DELIVERED("delivered"),
        LOST("lost"),
        DECLINED("declined"),
        CANCELLED("cancelled")
    }

    /**
     * Holds the decoded payload, set on the first read of data and reused after that.
     */
    private var _data: Payload? = null

    override fun text(chatType: ChatType, vcards: VcardStorage): String = data.body

    val data: Payload get() {
        if (_data != null) return _data!!

        val json = getJson()
        val raw = payload
        var decoded: Payload? = null
        // Empty or invalid payloads fall back to a blank one
        if (!raw.isNullOrEmpty()) {
            // A parse failure is logged and then treated like a missing payload.
            decoded = try {
                json.decodeFromString(Payload.serializer().nullable, raw)
            } catch (e: Exception) {
                Log.w(Payload::class.java.name, e)
                null
            }
        }
        // A JSON null also ends up here, so data is never null.
        _data = decoded ?: Payload("", "", "")

        return _data!!
    }

    @Serializable
    class Payload constructor(
        val number: String,
        val body: String,
        val status: String? = null
    ) {
        /**
         * Any status not listed here, null included, maps to SENDING.
         */
        val smsStatus get() = when (status) {
            SmsStatus.SENT.value -> SmsStatus.SENT
            SmsStatus.DELIVERED.value -> SmsStatus.DELIVERED
            SmsStatus.LOST.value -> SmsStatus.LOST
            SmsStatus.DECLINED.value -> SmsStatus.DECLINED
            SmsStatus.CANCELLED.value -> SmsStatus.CANCELLED
            else -> SmsStatus.SENDING
        }
    }
}
