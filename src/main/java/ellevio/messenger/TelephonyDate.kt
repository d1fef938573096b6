/*
 * Wraps raw milliseconds in a RawDateTime subtype serialized through TelephonyDateSerializer.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable
import ellevio.serialization.TelephonyDateSerializer

@Serializable(with = TelephonyDateSerializer::class)
class TelephonyDate(rawMillis: Long) : RawDateTime(rawMillis)
