/*
 * Wraps raw milliseconds in a RawDateTime subtype serialized through TelephonyDateTimeSerializer.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable
import ellevio.serialization.TelephonyDateTimeSerializer

@Serializable(with = TelephonyDateTimeSerializer::class)
class TelephonyDateTime(rawMillis: Long) : RawDateTime(rawMillis)
