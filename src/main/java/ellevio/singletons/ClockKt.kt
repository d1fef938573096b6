package ellevio.singletons

import java.util.Date

/**
 * Extension properties for [Date] and [Long].
 */

// from this date to the start of the next day, in milliseconds
val Date.nextMidnightMillis: Long
    get() = Clock.startOfTheNextDay(time)

// from UTC time to Local time
val Date.toLocal: Date
    get() = Date(time + Clock.timezoneDelta)

// from UTC time to Local time
val Date.toLocalMillis: Long
    get() = time + Clock.timezoneDelta

// from Local time to UTC time
val Date.toUtc: Date
    get() = Date(time - Clock.timezoneDelta)

// from Local time to UTC time
val Date.toUtcMillis: Long
    get() = time - Clock.timezoneDelta

// adds the fixed offset, then multiplies by 256 (8 bits shift) and by 1000
val Long.serFromTimestamp: Long
    get() = (this + 16000000000L) * 256 * 1000
