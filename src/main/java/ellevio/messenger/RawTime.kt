/*
 * Serialized through RawTimeSerializer instead of a generated serializer.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable
import ellevio.serialization.RawTimeSerializer

@Serializable(with = RawTimeSerializer::class)
class RawTime(rawMillis: Long) : RawDateTime(rawMillis)
