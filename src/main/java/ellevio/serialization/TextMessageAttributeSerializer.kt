/*
 * Reads and writes TextMessage attributes as JSON objects, and works only with JSON encoders and
 * decoders. Every attribute is written with its type, and a mention also writes its position,
 * length and account. On reading, the type field chooses the class: "mention" builds a
 * MentionAttribute from the three extra fields, and any other type yields a plain Attribute that
 * keeps only its type.
 */
package ellevio.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import ellevio.messenger.TextMessage

// Null for JSON null, the raw content for primitives, the JSON text otherwise
private inline val JsonElement.contentOrNull: String?
    get() = when (this) {
        is JsonNull -> null
        is JsonPrimitive -> content
        else -> toString()
    }

object TextMessageAttributeSerializer: KSerializer<TextMessage.Attribute> {
    /**
     * The three mention fields are optional because plain attributes carry only a type; encoding
     * itself goes through a JsonElement rather than this shape.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("TextMessage.Attribute") {
            element<String>("type")
            element<Int>("position", isOptional = true)
            element<Int>("length", isOptional = true)
            element<String>("account", isOptional = true)
        }

    override fun serialize(encoder: Encoder, value: TextMessage.Attribute) {
        // Non-JSON formats are rejected with IllegalArgumentException because the value is built
        // as a JsonElement.
        require(encoder is JsonEncoder)
        val json = buildJsonObject {
            put("type", value.type)

            // Only MentionAttribute adds fields; any other subclass falls through and is written
            // with just its type.
            when (value) {
                is TextMessage.MentionAttribute -> {
                    put("position", value.position)
                    put("length", value.length)
                    put("account", value.account)
                }
            }
        }

        encoder.encodeJsonElement(json)
    }

    override fun deserialize(decoder: Decoder): TextMessage.Attribute {
        require(decoder is JsonDecoder)

        // jsonObject throws if the input is not an object, such as an array or a bare string.
        val json = decoder.decodeJsonElement().jsonObject
        // A missing or null type ends in a NullPointerException; a numeric type such as 5 is read
        // as the text "5".
        val type = json["type"]!!.contentOrNull!!

        return when(type) {
            "mention" -> {
                // intOrNull returns null for content like "3.5" or "x", and the !! turns that into
                // an exception; {"type":"mention","position":3,"length":5,"account":"u1"} yields
                // MentionAttribute(3, 5, "u1").
                val position = json["position"]!!.jsonPrimitive.intOrNull!!
                val length = json["length"]!!.jsonPrimitive.intOrNull!!
                // An account given as an object or array is kept as its JSON text, not rejected.
                val account = json["account"]!!.contentOrNull!!

                TextMessage.MentionAttribute(position, length, account)
            }
            else -> TextMessage.Attribute(type)
        }
    }
}
