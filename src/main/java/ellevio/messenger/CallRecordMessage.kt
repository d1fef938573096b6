/*
 * Wraps a call-record chat message: the raw payload string is parsed into a CallMessage.CallRecord
 * the first time data is read, and text() turns that record's type into display text. The parsed
 * record is cached in _data, so later reads skip JSON decoding.
 */
package ellevio.messenger

import com.pelmebex.talker.App

import kotlinx.serialization.Serializable

import ellevio.api.OriginalAuthor
import ellevio.config.BuildType
import ellevio.serialization.json
import ellevio.singletons.Log

class CallRecordMessage: Message {
    @Suppress("SERIALIZER_TYPE_INCOMPATIBLE")
    @Serializable
    class Payload(
        val callRecordType: String? = null
    )

    private var _data: CallMessage.CallRecord? = null
    /**
     * A missing or empty payload, or one that fails to decode (logged as a warning), leaves the
     * parsed payload null, yet a record is still built and cached, so data never returns null.
     */
    val data get() = _data ?: kotlin.run {
        val payload = payload?.takeIf { it.isNotEmpty() }?.let{
            try {
                json.decodeFromString<Payload?>(
                    string = it
                )
            } catch (ex: Exception) {
                Log.w(Payload::class.java.name, ex)
                if (BuildType.devFeatures.logs.showValidationExceptions) {}
                null
            }
        }
        CallMessage.CallRecord(
            type = CallMessage.RecordType.byOrdinal(payload?.callRecordType ?: null)
        ).also {
            _data = it
        }
    }

    /**
     * The message kind is fixed to CALL_RECORD's value; every other argument goes straight to
     * Message.
     */
    constructor(sid: Long?,
                localId: String?,
                stime: Long,
                chatId: String,
                authorAccount: AccountId?,
                payload: String?,
                flags: MsgFlags,
                replyTo: String?,
                originalAuthor: OriginalAuthor?,
                reactions: String?
    ) : super(
        sid,
        localId,
        stime,
        MsgKind.CALL_RECORD.value,
        flags,
        chatId,
        authorAccount,
        payload,
        replyTo,
        originalAuthor,
        reactions
    )


    override fun text(chatType: ChatType, vcards: VcardStorage) : String {
        return data.type.toText(App.instance)
    }
}
