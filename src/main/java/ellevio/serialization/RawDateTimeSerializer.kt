/*
 * Stores RawDateTime subtypes as JSON strings using one SimpleDateFormat. Subclasses supply the
 * pattern and a factory that builds the value from epoch milliseconds. Writing formats rawMillis,
 * and reading parses the string back to milliseconds.
 */
package ellevio.serialization

import java.text.SimpleDateFormat

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder

import ellevio.messenger.RawDateTime

open class RawDateTimeSerializer<T : RawDateTime>(
    private val creator: (Long) -> T,
    private val formatter: SimpleDateFormat,
) : KSerializer<T> {

    /**
     * The descriptor name comes from the runtime class of creator(0), so the factory runs once
     * with 0 when the serializer is built.
     */
    override val descriptor = PrimitiveSerialDescriptor(creator(0).javaClass.simpleName, PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: T) {
        require(encoder is JsonEncoder)

        val string = formatter.format(value.rawMillis)
        encoder.encodeString(string)
    }

    override fun deserialize(decoder: Decoder): T {
        require(decoder is JsonDecoder)

        // Any failure while reading or parsing is rethrown as SerializationException, with the
        // serializer's class name and the cause's message.
        return try {
            val string = decoder.decodeString()
            val date = formatter.parse(string)!!
            return creator.invoke(date.time)
        } catch (e: Throwable) {
            throw SerializationException(javaClass.simpleName + " invalid format: " + e.message)
        }
    }
}
