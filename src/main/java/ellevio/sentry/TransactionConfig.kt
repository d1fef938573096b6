/*
 * Holds sampling settings; percentRate is clamped into a 0.0–1.0 sampleRate, e.g. 150 gives 1.0,
 * and enabled needs sampleRate above zero.
 */
package ellevio.sentry

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlin.math.max
import kotlin.math.min

@Serializable
class TransactionConfig(
    val onlyFails : Boolean,
    val percentRate : Int = 100,
) {

    @Transient
    val sampleRate = min(1.0, max(0.0, percentRate.toDouble()/100.0))
    @Transient
    val enabled = sampleRate > 0
}
