/*
 * Converts a draft payload to and from a JSON object in the server's shape. It matches the local
 * payload serializer except in two ways: replyTo and editingMessage are written as JSON strings,
 * and forwarded messages are neither written nor read. Empty attribute lists and null optionals
 * are left out on write, and a missing body reads back as an empty string.
 */
package ellevio.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.LongAsStringSerializer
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

object ServerJsonDraftPayloadSerializer : KSerializer<JsonDraft.Payload> {

    override val descriptor = buildClassSerialDescriptor("JsonDraft.Payload") {
        element<String>("type")
        element<String>("body", isOptional = true)
        element("attributes", ListSerializer(JsonObject.serializer()).descriptor, isOptional = true)
        element<String>("phone", isOptional = true)
        // The ids are declared with LongAsStringSerializer's descriptor because serialize writes
        // them as strings.
        element("replyTo", LongAsStringSerializer.descriptor, isOptional = true)
        element("editingMessage", LongAsStringSerializer.descriptor, isOptional = true)
    }

    override fun serialize(encoder: Encoder, value: JsonDraft.Payload) {
        // Rejects non-JSON encoders, because building the object needs JsonEncoder.
        require(encoder is JsonEncoder)

        return encoder.encodeJsonElement(buildJsonObject {
            put("type", value.type)
            put("body", value.body)
            if (!value.attributes.isNullOrEmpty())
                put("attributes", encoder.json.encodeToJsonElement(ListSerializer(JsonObject.serializer()), value.attributes))
            value.phone?.let { put("phone", it) }
            // A replyTo of 42 is written as "42".
            value.replyTo?.let { put("replyTo", it.toString()) }
            value.editingMessage?.let { put("editingMessage", it.toString()) }
        })
    }

    override fun deserialize(decoder: Decoder): JsonDraft.Payload {
        require(decoder is JsonDecoder)
        // jsonObject throws if the payload is not a JSON object.
        val json = decoder.decodeJsonElement().jsonObject
        // longOrNull parses the string content, so "42" reads back as 42 and a non-numeric id
        // becomes null. A missing type fails the non-null assertion.
        return JsonDraft.Payload(
            type = json["type"]!!.asString!!,
            body = json["body"]?.asString ?: "",
            attributes = json["attributes"]?.jsonArray?.map { it.jsonObject },
            phone = json["phone"]?.asString,
            replyTo = json["replyTo"]?.jsonPrimitive?.longOrNull,
            editingMessage = json["editingMessage"]?.jsonPrimitive?.longOrNull,
        )
    }
}
