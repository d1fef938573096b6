/*
 * Converts JsonAB.Contact to and from JSON by hand, working on whole JsonElement trees, so it runs
 * only under a JSON encoder or decoder. serialize builds one JsonObject. It always writes type,
 * the nullable string fields, org and the two arrays, and leaves out ids that are null or empty.
 * deserialize reads the same keys back, accepting missing keys and non-string values. The
 * descriptor lists every key as optional, but neither method reads it.
 */
package ellevio.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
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
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import ellevio.mango.AddressBook.ABContactType
import ellevio.mango.AddressBook.JsonAB

object JsonABContactSerializer: KSerializer<JsonAB.Contact> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor(
            "JsonAB.Contact"
        ) {
            element("source_id", JsonAB.SourceId.serializer().descriptor, isOptional = true)
            element<String>("contact_id", isOptional = true)
            // Declared as Short, but deserialize reads type with intOrNull, so a non-integer
            // primitive such as "x" becomes null.
            element<Short>("type", isOptional = true)
            element<String>("name", isOptional = true)
            element<String>("birthday", isOptional = true)
            element<String>("avatar", isOptional = true)
            // Described as a raw JsonElement because deserialize passes org through untouched,
            // while serialize writes it from typedOrg.
            element("org", JsonElement.serializer().descriptor, isOptional = true)
            element<String>("department", isOptional = true)
            element<String>("office", isOptional = true)
            element<String>("site", isOptional = true)
            element<String>("comment", isOptional = true)
            element("phones", ListSerializer(JsonAB.Phone.serializer()).descriptor, isOptional = true)
            element("emails", ListSerializer(JsonAB.Email.serializer()).descriptor, isOptional = true)
        }

    override fun serialize(
        encoder: Encoder,
        value: JsonAB.Contact
    ) {
        // Any non-JSON format fails here with IllegalArgumentException, since the body needs
        // encoder.json and encodeJsonElement.
        require(encoder is JsonEncoder)
        val obj = buildJsonObject {
            value.source_id?.let { put("source_id", encoder.json.encodeToJsonElement(
                JsonAB.SourceId.serializer(), it)) }
            // A null or empty id is left out entirely, so contact_id "" gives no key at all rather
            // than "contact_id": "".
            if (value.contact_id?.isNotEmpty() == true) { put("contact_id", value.contact_id) }
            // type is always present: a null type is written as ABContactType.PERSON.value.
            put("type", value.type ?: ABContactType.PERSON.value)
            // put with a null string writes JSON null, so name, birthday and avatar always appear
            // as keys even when unset.
            put("name", value.name)
            put("birthday", value.birthday)
            put("avatar", value.avatar)
            // A null typedOrg writes "org": null rather than omitting the key.
            put("org", value.typedOrg?.let { org ->
                buildJsonObject {
                    // org_id follows the same rule as contact_id: null or empty means no key.
                    if (org.org_id?.isNotEmpty() == true) { put("org_id", org.org_id) }
                    put("org_name", org.org_name)
                    // The organization carries the contact's own source id
                    value.source_id?.let { srcId ->
                        put("source_id", encoder.json.encodeToJsonElement(
                            JsonAB.SourceId.serializer(), srcId))
                    }
                }
            } ?: JsonNull)
            put("department", value.department)
            put("office", value.office)
            put("site", value.site)
            put("comment", value.comment)
            // A null phones list writes [], so null and an empty list produce the same output.
            put("phones", buildJsonArray {
                value.phones?.forEach { phone ->
                    add(buildJsonObject {
                        if (phone.phone_id?.isNotEmpty() == true) { put("phone_id", phone.phone_id) }
                        put("phone", phone.phone)
                        put("type", phone.type)
                        put("comment", phone.comment)
                        put("ext", phone.ext)
                        // A null is_default is written as false, so every phone object carries a
                        // boolean.
                        put("is_default", phone.is_default ?: false)
                    })
                }
            })
            put("emails", buildJsonArray {
                value.emails?.forEach {  email ->
                    add(buildJsonObject {
                        // email_id is omitted when null or empty, matching phone_id and
                        // contact_id.
                        if (email.email_id?.isNotEmpty() == true) { put("email_id", email.email_id) }
                        put("email", email.email)
                        put("comment", email.comment)
                        put("is_default", email.is_default ?: false)
                    })
                }
            })
        }
        // The finished object is handed over in one call, so key order is the order of the put
        // calls above.
        encoder.encodeJsonElement(obj)
    }

    /**
     * Arguments are positional, so their order must match the JsonAB.Contact constructor.
     */
    override fun deserialize(decoder: Decoder): JsonAB.Contact {
        require(decoder is JsonDecoder)
        // This throws if the top level is not an object. A type holding an object or array throws
        // at jsonPrimitive. phones and emails are decoded as nullable arrays, so "phones": null
        // and a missing key both give null.
        val jsonObject = decoder.decodeJsonElement().jsonObject
        // String fields: JSON null gives null, primitives their content, anything else its JSON text
        return JsonAB.Contact(
            jsonObject["source_id"]?.let { decoder.json.decodeFromJsonElement(
                JsonAB.SourceId.serializer(), it
            ) },
            jsonObject["contact_id"]?.let { when (it) { is JsonNull -> null; is JsonPrimitive -> it.content; else -> it.toString() } },
            jsonObject["type"]?.jsonPrimitive?.intOrNull,
            jsonObject["name"]?.let { when (it) { is JsonNull -> null; is JsonPrimitive -> it.content; else -> it.toString() } },
            jsonObject["birthday"]?.let { when (it) { is JsonNull -> null; is JsonPrimitive -> it.content; else -> it.toString() } },
            jsonObject["avatar"]?.let { when (it) { is JsonNull -> null; is JsonPrimitive -> it.content; else -> it.toString() } },
            jsonObject["org"],
            jsonObject["department"]?.let { when (it) { is JsonNull -> null; is JsonPrimitive -> it.content; else -> it.toString() } },
            jsonObject["office"]?.let { when (it) { is JsonNull -> null; is JsonPrimitive -> it.content; else -> it.toString() } },
            jsonObject["site"]?.let { when (it) { is JsonNull -> null; is JsonPrimitive -> it.content; else -> it.toString() } },
            jsonObject["comment"]?.let { when (it) { is JsonNull -> null; is JsonPrimitive -> it.content; else -> it.toString() } },
            jsonObject["phones"]?.let { element -> decoder.json.decodeFromJsonElement<Array<JsonAB.Phone>?>(
                element
            ) },
            jsonObject["emails"]?.let { element -> decoder.json.decodeFromJsonElement<Array<JsonAB.Email>?>(
                element
            ) }
        )
    }
}
