/*
 * Summarises a timestamped Float series into min, max, mean and a linearly interpolated 90th
 * percentile, dropping negative values first; an empty result is null.
 */
@file:JvmName("CallsTechInfoKt")

package ellevio.messenger

import kotlin.math.ceil
import kotlin.math.floor

fun List<Pair<Long, Float>>.toStats(): CallsTechInfo.Stats? {
    val valid = map { it.second }.filter { it >= 0 }.sorted()

    if (valid.isEmpty()) return null

    val average = valid.average().toFloat()
    val min = valid.first()
    val max = valid.last()

    val ninetyPercentile = run {
        // With 6 values the rank is 4.5, so the result is valid[4] + 0.5 * (valid[5] - valid[4]);
        // with 1 value the rank is 0.
        val rank = 0.9 * (valid.size - 1)
        val lower = floor(rank).toInt()
        val upper = ceil(rank).toInt()
        if (lower == upper || upper >= valid.size) {
            valid[lower]
        } else {
            val interpolation = rank - lower
            valid[lower] + (interpolation * (valid[upper] - valid[lower])).toFloat()
        }
    }

    return CallsTechInfo.Stats(min, max, average, ninetyPercentile)
}
