/*
 * Stores RawTime as a string in the HH:mm pattern with the UTC zone.
 */
package ellevio.serialization

import ellevio.messenger.RawTime
import ellevio.singletons.Clock

class RawTimeSerializer : RawDateTimeSerializer<RawTime>(
    creator = { RawTime(it) },
    formatter = Clock.buildFormat("HH:mm", "UTC")
)
