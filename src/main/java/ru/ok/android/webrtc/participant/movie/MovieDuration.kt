/*
 * A duration as an amount in a time unit, or Undefined with no amount.
 */
package ru.ok.android.webrtc.participant.movie

import java.util.concurrent.TimeUnit

sealed class MovieDuration {
    data class Value(
        val value: Long,
        val timeUnit: TimeUnit
    ) : MovieDuration()
    object Undefined : MovieDuration()
}
