/*
 * Serializes enums implementing EnumWithId as their id strings. On reading, an unknown id maps to
 * the entry marked SerialFallbackValue, if there is one.
 */
package ellevio.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

import ellevio.utils.getNameTag

abstract class EnumWithFallbackDeserializerBase<T : Enum<T>>(values: Array<T>) : KSerializer<T> where T : EnumWithId {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(this::class.qualifiedName!!, PrimitiveKind.STRING)
    /**
     * Keyed by id; if two entries share an id, associateBy keeps the later one.
     */
    private val valueByName = values.associateBy { enum -> enum.id }
    private val nameByValue = valueByName.entries.associate { (name, value) -> value to name }
    /**
     * Found by reflection on each constant's field, so the annotation must sit on the enum entry
     * itself; find returns the first annotated entry.
     */
    private val fallbackValue = values.find { enum ->
        enum.javaClass.getField(enum.name)
            .getAnnotation(SerialFallbackValue::class.java) != null
    }

    override fun serialize(encoder: Encoder, value: T) = encoder.encodeString(nameByValue.getValue(value))
    override fun deserialize(decoder: Decoder): T {
        val key = decoder.decodeString()
        val values = valueByName
        val fallback = fallbackValue
        // For ids a and b with fallback B, reading "zzz" returns B; without a fallback, the same
        // input throws SerializationException.
        return when (fallback) {
            null -> values[key] ?: throw SerializationException("Unknown entry $key and no ${SerialFallbackValue::class.getNameTag()} value specified")
            else -> values.getOrDefault(key, fallback)
        }
    }
}
