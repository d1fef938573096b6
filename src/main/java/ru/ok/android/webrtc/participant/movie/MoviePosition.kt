/*
 * A playback position as an amount in a time unit, or Undefined with no amount.
 */
package ru.ok.android.webrtc.participant.movie

import java.util.concurrent.TimeUnit

sealed class MoviePosition {
    data class Defined(
        val position: Long,
        val timeUnit: TimeUnit
    ) : MoviePosition()
    object Undefined : MoviePosition()
}
