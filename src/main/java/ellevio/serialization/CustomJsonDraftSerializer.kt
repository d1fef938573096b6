/*
 * Writes a JsonDraft as a JSON object holding editTime and an optional payload, and hands the
 * payload to a serializer supplied through the constructor. The class is open, so subclasses can
 * fix a specific payload serializer.
 */
package ellevio.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import ellevio.api.JsonDraft

open class CustomJsonDraftSerializer(private val payloadSerializer: KSerializer<JsonDraft.Payload>) : KSerializer<JsonDraft> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("JsonDraft") {
        element<Long>("editTime")
        element("attributes", payloadSerializer.descriptor, isOptional = true)
    }

    override fun serialize(encoder: Encoder, value: JsonDraft) {
        require(encoder is JsonEncoder)
        val composite = buildJsonObject {
            put("editTime", value.editTime)
            // A null payload is left out entirely, and on reading, an absent payload key gives
            // null again.
            if (value.payload != null) {
                put("payload", encoder.json.encodeToJsonElement(payloadSerializer, value.payload))
            }
        }
        encoder.encodeJsonElement(composite)
    }

    override fun deserialize(decoder: Decoder): JsonDraft {
        require(decoder is JsonDecoder)
        val root = decoder.decodeJsonElement().jsonObject

        // editTime is mandatory: a missing key, or a value that cannot be read as a Long, throws
        // NullPointerException from the !! operators.
        return JsonDraft(
            editTime = root["editTime"]!!.jsonPrimitive.longOrNull!!,
            payload = root["payload"]?.let { decoder.json.decodeFromJsonElement(payloadSerializer, it) }
        )
    }
}
