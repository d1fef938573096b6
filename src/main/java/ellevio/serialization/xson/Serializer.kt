package ellevio.serialization.xson

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer

/**
 * Convert objects to JSON or deserialize JSON to objects
 */
abstract class Serializer {
    /**
     * The one Json instance whose configuration and serializers module every method here uses.
     */
    abstract val xson: Json

    /**
     * Read from the configured instance; when false, null properties are left out when encoding.
     */
    val explicitNulls: Boolean
        get() = xson.configuration.explicitNulls

    /**
     * Converts JSON element to JSON string
     *
     * @param data JSON element
     */
    fun serialize(data: JsonElement): String {
        return xson.encodeToString(data)
    }

    /**
     * Converts data object of simple data type object to JSON string according to provided class
     *
     * @param value interface, super class or the specific class expected to contain the object
     * @param classOfT specific class of data
     */
    fun <T> serialize(value: T, classOfT: Class<T>): String {
        // Builds a JsonElement tree first, then prints it with the same Json instance.
        return serialize(toJsonTree(value, classOfT))
    }

    inline fun <reified T> serialize(value: T): String = serialize(toJsonTree(value))

    /**
     * Converts data object of simple data type object to JSON object
     *
     * @param value any object
     */
    inline fun <reified T> toJsonTree(value: T): JsonElement {
        // The serializer is looked up through the module, so contextual serializers registered
        // there are found too.
        return xson.serializersModule.let { module ->
            xson.encodeToJsonElement(module.serializer<T>(), value)
        }
    }

    /**
     * Converts data object of simple data type object to JSON object according to provided class
     *
     * @param value interface, super class or the specific class expected to contain the object
     * @param classOfT specific class of data
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> toJsonTree(value: T, classOfT: Class<T>): JsonElement {
        // A lookup by Java Class returns KSerializer<Any>, hence the cast to T.
        return xson.encodeToJsonElement(xson.serializersModule.serializer(classOfT) as KSerializer<T>, value)
    }

    /**
     * Parses JSON string to a JSON element
     *
     * @param json JSON string
     * @return element corresponding to the data
     */
    fun deserialize(json: String): JsonElement {
        // Malformed text throws SerializationException; no target type is checked here.
        return xson.parseToJsonElement(json)
    }

    /**
     * Deserializes JSON to any object
     *
     * @param json JSON string
     * @return object corresponding to the data
     */
    fun <T> deserialize(json: String, classOfT: Class<T>): T {
        return fromJsonTree(deserialize(json), classOfT)
    }

    /**
     * Same result as deserialize(json, classOfT), but the reified type keeps its generic
     * arguments.
     */
    inline fun <reified T> deserialize(json: String): T = xson.parseToJsonElement(json).let {
        xson.decodeFromJsonElement(xson.serializersModule.serializer<T>(), it) }

    inline fun <reified T> fromJsonTree(json: JsonElement): T = json.let {
        xson.decodeFromJsonElement(xson.serializersModule.serializer<T>(), it) }

    /**
     * Converts JsonElement to any object of simple data type
     *
     * @param json JsonElement
     * @param classOfT specific class of data
     * @return object corresponding to the data
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> fromJsonTree(json: JsonElement, classOfT: Class<T>): T {
        return xson.decodeFromJsonElement(xson.serializersModule.serializer(classOfT) as KSerializer<T>, json)
    }
}
