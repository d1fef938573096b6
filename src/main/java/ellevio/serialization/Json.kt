/*
 * Shared JSON helpers over kotlinx.serialization: named Json instances that alias two
 * preconfigured ones, type checks and casts on JsonElement, copy-on-write edits of JsonObject, and
 * encode and decode wrappers. The OrNull and OrDefault decoders treat null or empty text as
 * absent. They catch parse failures, log them with Log.w, and return null or the default. The
 * plain and OrThrow variants let exceptions reach the caller. The reified inline functions look up
 * the serializer for T in the instance's serializersModule, so contextual registrations in that
 * module apply.
 */
package ellevio.serialization

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer
import ellevio.config.BuildType
import ellevio.serialization.xson.xson
import ellevio.serialization.xson.xsonWithNulls
import ellevio.singletons.Log

/**
 * json, scheduleJson and serializer are all the same xson instance, so they always encode and
 * decode alike.
 */
public val json: Json = xson

/**
 * jsonAB and jsonWithNulls share the xsonWithNulls instance.
 */
public val jsonAB: Json = xsonWithNulls

public val scheduleJson: Json = xson

public val jsonWithNulls: Json = xsonWithNulls

public val serializer: Json = json

/**
 * A top-level property initialiser, so the check runs once when this file's JVM class is loaded,
 * on first use of any top-level member here.
 */
public val test: Unit = checkSerializatorExistsOnCompile()

public val JsonElement.isJsonArray: Boolean
    get() = this is JsonArray

public val JsonElement.isJsonObject: Boolean
    get() = this is JsonObject

/**
 * JsonNull extends JsonPrimitive, so this is also true for a JSON null.
 */
public val JsonElement.isJsonPrimitive: Boolean
    get() = this is JsonPrimitive

public val JsonElement.isJsonNull: Boolean
    get() = this is JsonNull

/**
 * Throws IllegalArgumentException when the element is another kind. The three casts below behave
 * the same way.
 */
public val JsonElement.asJsonArray: JsonArray
    get() = this.jsonArray

public val JsonElement.asJsonObject: JsonObject
    get() = this.jsonObject

public val JsonElement.asJsonPrimitive: JsonPrimitive
    get() = this.jsonPrimitive

public val JsonElement.asJsonNull: JsonNull
    get() = this.jsonNull

/**
 * JsonNull must be tested before JsonPrimitive because it is one. Otherwise its content "null"
 * would be returned as text. A primitive "5" gives 5, and an object gives its JSON text.
 */
public val JsonElement.asString: String?
    get() = when {
        this is JsonNull -> null
        this is JsonPrimitive -> this.content
        else -> this.toString()
    }

/**
 * Throws for arrays and objects, since jsonPrimitive rejects them. A non-integer primitive such as
 * 1.5, or a JSON null, gives null.
 */
public val JsonElement.asInt: Int?
    get() = this.jsonPrimitive.intOrNull

public val JsonElement.asLong: Long?
    get() = this.jsonPrimitive.longOrNull

public val JsonElement.asBoolean: Boolean?
    get() = this.jsonPrimitive.booleanOrNull

/**
 * A null argument yields JsonNull, as kotlinx does. The wrappers let callers of this package skip
 * the kotlinx import.
 */
public fun JsonPrimitive(value: String?): JsonPrimitive {
    return kotlinx.serialization.json.JsonPrimitive(value)
}

public fun JsonPrimitive(value: Number?): JsonPrimitive {
    return kotlinx.serialization.json.JsonPrimitive(value)
}

public fun JsonPrimitive(value: Boolean?): JsonPrimitive {
    return kotlinx.serialization.json.JsonPrimitive(value)
}

/**
 * Returns null for arrays, primitives and missing keys instead of throwing. On a receiver typed
 * JsonObject, the map's own get is used instead.
 */
public operator fun JsonElement.get(key: String): JsonElement? {
    return (this as? JsonObject)?.get(key)
}

public fun JsonElement.obj(key: String): JsonObject {
    return when (this) {
        is JsonArray -> this[key] as JsonObject
        !is JsonObject -> throw IllegalStateException("JsonObject")
        else -> this[key] as JsonObject
    }
}

/**
 * For an array, this[key] goes through the get extension above, which yields null for non-objects,
 * so the result is null.
 */
public fun JsonElement.objOrNull(key: String): JsonObject? {
    return when (this) {
        is JsonArray -> this[key] as? JsonObject
        is JsonObject -> this[key] as? JsonObject
        else -> null
    }
}

/**
 * JsonObject is immutable, so the entries are copied and a new object is built, and the receiver
 * is left unchanged. An existing key is overwritten: putting "a" into {"a":1} gives {"a":new}.
 */
public fun JsonObject.put(name: String, value: JsonElement): JsonObject {
    val toMutableMap: MutableMap<String, JsonElement> = this.toMutableMap()
    toMutableMap[name] = value
    return JsonObject(toMutableMap)
}

/**
 * Removing an absent key returns an equal copy.
 */
public fun JsonObject.remove(name: String): JsonObject {
    val toMutableMap: MutableMap<String, JsonElement> = this.toMutableMap()
    toMutableMap.remove(name)
    return JsonObject(toMutableMap)
}

/**
 * Throws SerializationException on malformed text.
 */
public fun Json.asJson(value: String): JsonElement {
    return this.parseToJsonElement(value)
}

@OptIn(ExperimentalSerializationApi::class)
public inline fun <reified T> Json.toJsonOrNull(value: T?): String? {
    // A null value gives a Kotlin null rather than the JSON text null.
    if (value == null) {
        return null
    }
    return this.encodeToString(this.serializersModule.serializer<T>(), value)
}

@OptIn(ExperimentalSerializationApi::class)
public inline fun <reified T : Any> Json.toJson(value: T): String {
    return this.encodeToString(this.serializersModule.serializer<T>(), value)
}

/**
 * Empty or null text returns null without parsing or logging. A root that is not an object, such
 * as "[1]", makes jsonObject throw. The catch turns that into null after logging.
 */
public fun Json.toJsonObjectOrNull(json: String?): JsonObject? {
    return when {
        json != null && json.isNotEmpty() -> {
            try {
                this.parseToJsonElement(json).jsonObject
            } catch (e: Exception) {
                Log.w(JsonObject::class.java.name, e)
                BuildType.devFeatures.logs.showValidationExceptions
                null
            }
        }
        else -> null
    }
}

public fun Json.toJsonElementOrNull(json: String?): JsonElement? {
    return when {
        json != null && json.isNotEmpty() -> {
            try {
                this.parseToJsonElement(json)
            } catch (e: Exception) {
                Log.w(JsonElement::class.java.name, e)
                BuildType.devFeatures.logs.showValidationExceptions
                null
            }
        }
        else -> null
    }
}

@OptIn(ExperimentalSerializationApi::class)
public fun <T> Json.fromJson(value: String, serializer: KSerializer<T>): T {
    return this.decodeFromString(serializer, value)
}

@OptIn(ExperimentalSerializationApi::class)
public inline fun <reified T> Json.fromJsonOrThrow(value: String?, classOfT: Class<T>? = null): T {
    return when {
        // Null and empty text are rejected up front with the same exception type that decoding
        // failures raise.
        value.isNullOrEmpty() -> throw SerializationException("string is null or empty")
        else -> {
            this.decodeFromString(this.serializersModule.serializer<T>(), value)
        }
    }
}

@OptIn(ExperimentalSerializationApi::class)
public inline fun <reified T : Any?> Json.fromJsonOrDefault(value: String?, default: T): T {
    val any: T? = when {
        value != null && value.isNotEmpty() -> {
            try {
                this.decodeFromString(this.serializersModule.serializer<T?>(), value)
            } catch (e: Exception) {
                Log.w(T::class.java.name, e)
                BuildType.devFeatures.logs.showValidationExceptions
                null
            }
        }
        else -> null
    }
    return any ?: default
}

@OptIn(ExperimentalSerializationApi::class)
public inline fun <reified T> Json.fromJsonOrNull(value: String?, classOfT: Class<T>? = null): T? {
    return when {
        value != null && value.isNotEmpty() -> {
            try {
                // As in fromJsonOrDefault, the literal "null" decodes to null here, which cannot
                // be told apart from a failure.
                this.decodeFromString(this.serializersModule.serializer<T?>(), value)
            } catch (e: Exception) {
                Log.w(T::class.java.name, e)
                BuildType.devFeatures.logs.showValidationExceptions
                null
            }
        }
        else -> null
    }
}

@OptIn(ExperimentalSerializationApi::class)
public inline fun <reified T> JsonObjectBuilder.putIfNotNull(json: Json, key: String, value: T?) {
    // A null value leaves the key out entirely instead of writing a JSON null. The typed overloads
    // below do the same without needing a Json instance.
    if (value != null) {
        this.put(key, json.encodeToJsonElement(json.serializersModule.serializer<T>(), value))
    }
}

public fun JsonObjectBuilder.putIfNotNull(key: String, value: String?) {
    if (value != null) {
        this.put(key, value)
    }
}

public fun JsonObjectBuilder.putIfNotNull(key: String, value: Long?) {
    if (value != null) {
        this.put(key, value)
    }
}

public fun JsonObjectBuilder.putIfNotNull(key: String, value: Int?) {
    if (value != null) {
        this.put(key, value)
    }
}

public fun JsonObjectBuilder.putIfNotNull(key: String, value: Boolean?) {
    if (value != null) {
        this.put(key, value)
    }
}

@OptIn(ExperimentalSerializationApi::class)
public inline fun <reified T : Any> Json.toJsonTree(value: T): JsonElement {
    return this.encodeToJsonElement(this.serializersModule.serializer<T>(), value)
}

@OptIn(ExperimentalSerializationApi::class)
public inline fun <reified T> Json.toJsonTreeOrNull(value: T?): JsonElement? {
    // A null value gives a Kotlin null, not JsonNull.
    if (value == null) {
        return null
    }
    return this.encodeToJsonElement(this.serializersModule.serializer<T>(), value)
}

@OptIn(ExperimentalSerializationApi::class)
public inline fun <reified T> Json.fromJson(value: JsonElement, classOfT: Class<T>): T {
    return this.decodeFromJsonElement(this.serializersModule.serializer<T>(), value)
}

@OptIn(ExperimentalSerializationApi::class)
public inline fun <reified T> Json.fromJsonOrNull(value: JsonElement, classOfT: Class<T>): T? {
    // Only SerializationException is caught here, unlike the string variants that catch any
    // Exception, so other exceptions reach the caller.
    return try {
        this.decodeFromJsonElement(this.serializersModule.serializer<T?>(), value)
    } catch (e: SerializationException) {
        null
    }
}

/**
 * Decodes this JSON text with [serializer]; throws when it does not fit T.
 */
public inline fun <reified T> String.convertToModel(): T = serializer.decodeFromString(serializer.serializersModule.serializer<T>(), this)

/**
 * Decodes this JSON text with [json], or null when it is empty or does not fit T.
 */
public inline fun <reified T> String.parseOrNull(): T? = json.fromJsonOrNull<T>(this)

// The getters under their JVM names, as some callers write them.

@JvmName("jsonValue")
public fun getJson(): Json = json

/**
 * The property jsonWithNulls already has the JVM getter getJsonWithNulls. This function therefore
 * needs another JVM name to avoid a clash, and the same holds for getSerializer below.
 */
@JvmName("jsonWithNullsValue")
public fun getJsonWithNulls(): Json = jsonWithNulls

@JvmName("serializerValue")
public fun getSerializer(): Json = serializer

/**
 * The extension JsonObject.put compiles to a static put(JsonObject, String, JsonElement), so this
 * function with the same parameters must be renamed on the JVM. It delegates to that extension.
 */
@JvmName("putTo")
public fun put(obj: JsonObject, name: String, value: JsonElement): JsonObject = obj.put(name, value)
