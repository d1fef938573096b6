/*
 * Date and Long extensions that shift millis by Clock.timezoneDelta, find the next midnight, or
 * derive a serial value.
 */
@file:JvmName("ClockKt")

package ellevio.singletons

import java.util.Date

val Date.nextMidnightMillis: Long
    get() = Clock.startOfTheNextDay(this.time)

val Date.toLocal: Date
    get() = Date(this.time + Clock.timezoneDelta)
val Date.toLocalMillis: Long
    get() = this.time + Clock.timezoneDelta
val Date.toUtc: Date
    get() = Date(this.time - Clock.timezoneDelta)
val Date.toUtcMillis: Long
    get() = this.time - Clock.timezoneDelta

/**
 * For example, 0 gives (0 + 16000000000) × 256 × 1000 = 4096000000000000.
 */
val Long.serFromTimestamp: Long
    get() = (this + 16000000000L) * 256 * 1000
