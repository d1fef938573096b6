/*
 * Converts auto-attendant rules to and from a JSON object by hand, renaming fields to wire keys
 * (id as rule_id, directions as direction, noAnswerTimeout as wait_time, melody as melody_id).
 * Both directions work only with the JSON format. Nested sets, lists and schedules are handed to
 * kotlinx serializers, and decoding fills defaults for some missing keys.
 */
package ellevio.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import ellevio.mango.AutoAttendant.AAData

object AARuleSerializer : KSerializer<AAData.Rule> {
    /**
     * Describes the wire keys, but serialize and deserialize build and read the JSON tree directly
     * rather than walking these elements.
     */
    override val descriptor = buildClassSerialDescriptor("AAData.Rule") {
        element<Int>("rule_id", isOptional = true)
        element<String>("name")
        element<Boolean>("active", isOptional = true)
        element("direction", SetSerializer(AAData.CallType.serializer()).descriptor)
        element("schedule", AAData.Schedule.serializer().descriptor)
        element<Int>("wait_time")
        element<Long>("melody_id")
        element("actions", ListSerializer(AAData.Action.serializer()).descriptor)
        element("notifications", ListSerializer(AAData.Action.serializer()).descriptor)
    }

    /**
     * Builds one JsonObject and writes it as a single element; directions, actions and
     * notifications are left out when null instead of being written as JSON null.
     */
    override fun serialize(encoder: Encoder, value: AAData.Rule) {
        // Throws IllegalArgumentException for any non-JSON format, because the method needs
        // JsonEncoder to emit a tree.
        require(encoder is JsonEncoder)
        val jsonEncoder = encoder
        val obj = buildJsonObject {
            putIfNotNull("rule_id", value.id)
            putIfNotNull("name", value.name)
            putIfNotNull("active", value.active)
            value.directions?.let {
                put("direction", jsonEncoder.json.encodeToJsonElement<Set<AAData.CallType>>(it))
            }
            // schedule goes through the shared app-wide Json instance
            put("schedule", json.encodeToJsonElement<AAData.Schedule?>(value.schedule))
            put("wait_time", value.noAnswerTimeout)
            put("melody_id", value.melody)
            value.actions?.let {
                put("actions", jsonEncoder.json.encodeToJsonElement(it))
            }
            value.notifications?.let {
                put("notifications", jsonEncoder.json.encodeToJsonElement(it))
            }
        }
        jsonEncoder.encodeJsonElement(obj)
    }

    /**
     * Reads the whole object first and then looks up each key on its own, so key order and extra
     * unknown keys do not matter.
     */
    override fun deserialize(decoder: Decoder): AAData.Rule {
        require(decoder is JsonDecoder)
        val jsonDecoder = decoder
        val obj = decoder.decodeJsonElement().jsonObject
        val id = obj["rule_id"]?.jsonPrimitive?.intOrNull    // optional
        // A missing name becomes the empty string.
        val name = obj["name"]?.asString ?: ""
        val active = obj["active"]?.jsonPrimitive?.booleanOrNull
        // An absent direction key and a JSON null both end up as an empty set, never null.
        val direction = obj["direction"]?.let {
            jsonDecoder.json.decodeFromJsonElement<Set<AAData.CallType>?>(it)
        } ?: emptySet()
        val schedule = obj["schedule"]?.let { jsonDecoder.json.decodeFromJsonElement<AAData.Schedule?>(it) }
        // A missing, null or non-integer wait_time yields 0; for example "wait_time":"abc" gives
        // intOrNull null and so 0.
        val waitTime = obj["wait_time"]?.jsonPrimitive?.intOrNull ?: 0
        // Unlike wait_time, melody_id, rule_id and active stay null when absent or unparseable.
        val melody = obj["melody_id"]?.jsonPrimitive?.longOrNull
        // Actions and notifications stay null when absent, so a missing key and an empty list
        // remain distinct.
        val actions = obj["actions"]?.let {
            jsonDecoder.json.decodeFromJsonElement<List<AAData.Action>?>(it)
        }
        val notifications = obj["notifications"]?.let {
            jsonDecoder.json.decodeFromJsonElement<List<AAData.Action>?>(it)
        }

        return AAData.Rule(
            id = id,
            name = name, active = active, directions = direction, schedule = schedule, noAnswerTimeout = waitTime,
            melody = melody, actions = actions, notifications = notifications
        )
    }
}
