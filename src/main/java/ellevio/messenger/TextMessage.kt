/*
 * Models a text chat message whose JSON payload holds a body, an optional list of typed attributes
 * such as mentions, and an optional link. Each instance parses its raw payload string through the
 * companion parser on first use and caches the result. The text, link and mentions accessors all
 * read from that cache. The companion also builds message flags from a parsed payload, adding bits
 * for a mention of myAccount and for a present link.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import ellevio.api.OriginalAuthor
import ellevio.api.myAccount
import ellevio.config.BuildType
import ellevio.serialization.TextMessageAttributeSerializer
import ellevio.serialization.asJson
import ellevio.serialization.serializer
import ellevio.singletons.Log

class TextMessage(
    sid: Long?,
    localId: String?,
    stime: Long,
    chatId: String,
    authorAccount: String?,
    payload: String?,
    flags: MsgFlags,
    replyTo: String?,
    originalAuthor: OriginalAuthor?,
    reactions: String?
) : Message(sid, localId, stime, MsgKind.TEXT.value,
    flags, chatId, authorAccount, payload, replyTo, originalAuthor, reactions) {

    /**
     * Null means not yet parsed, or cleared through withPayload(null), so the next parsePayload
     * call parses the raw string again.
     */
    private var _payload: Payload? = null
    fun parsePayload(): Payload? {
        if (_payload == null) {
            // The companion parser never returns null, so after the first call the cache stays
            // filled unless withPayload clears it.
            _payload = parsePayload(payload)
        }
        return _payload
    }
    /**
     * Replaces the cache without changing the raw payload string, so text, link and mentions then
     * reflect the given value; returns this so calls can be chained.
     */
    fun withPayload(value: Payload?): TextMessage {
        _payload = value
        return this
    }

    override fun text(chatType: ChatType, vcards: VcardStorage): String {
        // Gives an empty string when there is no payload or no body.
        return parsePayload()?.body ?: ""
    }

    val link: Link? get() {
        return parsePayload()?.link
    }

    val mentions: List<MentionAttribute>? get() {
        return parsePayload()?.mentions
    }

    @Serializable(with = TextMessageAttributeSerializer::class)
    open class Attribute(val type: String)

    data class MentionAttribute(
        val position: Int,
        val length: Int,
        val account: String) : Attribute("mention") {
        val firstChar: Int get() = position
        /**
         * Position plus length: position 3 with length 5 gives 8.
         */
        val lastChar: Int get() = position + length
    }

    @Serializable
    class Link(
        val uri: String,
        val title: String? = null,
        val description: String? = null,
        val preview_url: String? = null)

    @Serializable
    class Payload(
        val body: String,
        val attributes: List<Attribute>? = null,
        val link: Link? = null) {

        /**
         * Null, not an empty list, when no attribute is a mention.
         */
        val mentions get() = attributes?.filterIsInstance<MentionAttribute>()?.ifEmpty { null }
    }

    companion object {
        /**
         * Never throws. Null or empty input gives an empty body with no attributes or link, and
         * malformed input is logged and keeps whatever was parsed before the failure.
         */
        fun parsePayload(json: String?): Payload {
            val attributes = mutableListOf<Attribute>()
            var body = ""
            var link: Link? = null
            if (json != null && json.isNotEmpty()) {
                try {
                    val jsonLoad = serializer.asJson(json)
                    val jsonBody = jsonLoad.jsonObject["body"]
                    if (jsonBody != null) {
                        // A JSON null leaves the body empty, a string or number gives its raw
                        // content, and an object or array is kept as its JSON text.
                        val bodyText = when (jsonBody) {
                            is JsonNull -> null
                            is JsonPrimitive -> jsonBody.content
                            else -> jsonBody.toString()
                        }
                        if (bodyText != null) {
                            body = bodyText
                        }
                    }
                    val jsonLink = jsonLoad.jsonObject["link"]
                    if (jsonLink != null) {
                        // A link that fails to decode is logged and dropped, and the body and
                        // attributes are still parsed.
                        link = try {
                            serializer.decodeFromJsonElement<Link>(jsonLink)
                                .run { Link(checkNotNull(uri), title, description, preview_url) }
                        } catch (t: Exception) {
                            Log.w(Link::class.java.name, t)
                            if (BuildType.devFeatures.logs.showValidationExceptions) {
                                // the failure is only logged, not rethrown
                            }
                            null
                        }
                    }
                    val jsonAttributes = jsonLoad.jsonObject["attributes"]?.jsonArray
                    if (jsonAttributes != null) {
                        // A failing attribute throws out to the outer catch, so attributes decoded
                        // before it are kept and the later ones are lost.
                        jsonAttributes.forEach {
                            val attribute = serializer.decodeFromJsonElement<Attribute>(it.jsonObject)
                            attributes.add(attribute)
                        }
                    }
                } catch(t: Throwable) {
                    Log.e("TextMessage", "#parsePayload", t)
                }
            }
            // An empty attribute list becomes null, matching the default.
            return Payload(body, attributes.ifEmpty { null }, link)
        }

        fun payloadFlags(sid: Long?, rawFlags: Int, textPayload: Payload?): MsgFlags {
            var flagValue = rawFlags
            // Without sid or a payload, the 0x600 bits are cleared: or sets them and xor unsets
            // them, so 0x7FF becomes 0x1FF.
            if (sid == null || textPayload == null) {
                flagValue = (flagValue or 0x600) xor 0x600
            } else {
                // The 0x200 bit is added only when the raw flags lack the 2 bit and some mention
                // attribute names myAccount.
                if ((rawFlags and 2) != 2) {
                    val myMention = textPayload.attributes?.find {
                        it is MentionAttribute && it.account == myAccount
                    }
                    if (myMention != null) {
                        flagValue = flagValue or 0x200
                    }
                }
                // The 0x400 bit marks a payload that has a link, whether or not the 2 bit is set.
                if (textPayload.link != null) {
                    flagValue = flagValue or 0x400
                }
            }
            return MsgFlags(flagValue)
        }
    }
}
