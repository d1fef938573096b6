/*
 * Converts a draft payload to and from one JSON object by hand, and works only with the kotlinx
 * JSON format. serialize builds the object key by key: it always writes type and body, and leaves
 * out optional keys that are null or lists that are empty. deserialize reads each key back, uses
 * an empty body when body is absent, and leaves other missing optionals null. Ids stay JSON
 * numbers, and forwarded messages are nested through JsonMessage's own serializer.
 */
package ellevio.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import ellevio.api.JsonDraft
import ellevio.api.JsonMessage

object LocalJsonDraftPayloadSerializer : KSerializer<JsonDraft.Payload> {

    /**
     * Only type is required; every other element is optional, which matches the keys that
     * serialize may leave out.
     */
    override val descriptor = buildClassSerialDescriptor("JsonDraft.Payload") {
        element<String>("type")
        element<String>("body", isOptional = true)
        element("attributes", ListSerializer(JsonObject.serializer()).descriptor, isOptional = true)
        element<String>("phone", isOptional = true)
        element<Long>("replyTo", isOptional = true)
        element<Long>("editingMessage", isOptional = true)
        element("forwardList", ListSerializer(JsonMessage.serializer()).descriptor, isOptional = true)
    }

    override fun serialize(encoder: Encoder, value: JsonDraft.Payload) {
        // Throws IllegalArgumentException for non-JSON encoders, because encodeJsonElement and
        // encoder.json exist only on JsonEncoder.
        require(encoder is JsonEncoder)

        return encoder.encodeJsonElement(buildJsonObject {
            put("type", value.type)
            put("body", value.body)
            // An empty attributes list is dropped, so decoding that output gives null rather than
            // an empty list.
            if (!value.attributes.isNullOrEmpty())
                put("attributes", encoder.json.encodeToJsonElement(ListSerializer(JsonObject.serializer()), value.attributes))
            value.phone?.let { put("phone", it) }
            value.replyTo?.let { put("replyTo", it) }
            value.editingMessage?.let { put("editingMessage", it) }
            if (!value.forwardList.isNullOrEmpty())
                put("forwardList", encoder.json.encodeToJsonElement(ListSerializer(JsonMessage.serializer()), value.forwardList))
        })
    }

    override fun deserialize(decoder: Decoder): JsonDraft.Payload {
        require(decoder is JsonDecoder)
        // jsonObject throws if the top-level element is not an object.
        val json = decoder.decodeJsonElement().jsonObject
        // A missing type fails the non-null assertion. longOrNull parses the primitive's content,
        // so both 42 and "42" give 42, while "abc" or null gives null.
        return JsonDraft.Payload(
            type = json["type"]!!.asString!!,
            body = json["body"]?.asString ?: "",
            attributes = json["attributes"]?.jsonArray?.map { it.jsonObject },
            phone = json["phone"]?.asString,
            replyTo = json["replyTo"]?.jsonPrimitive?.longOrNull,
            editingMessage = json["editingMessage"]?.jsonPrimitive?.longOrNull,
            forwardList = json["forwardList"]?.jsonArray?.map { decoder.json.decodeFromJsonElement(JsonMessage.serializer(), it) },
        )
    }
}
