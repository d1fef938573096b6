/*
 * Stores TelephonyDate as a date-only string in the yyyy-MM-dd pattern with the UTC zone.
 */
package ellevio.serialization

import ellevio.messenger.TelephonyDate
import ellevio.singletons.Clock

class TelephonyDateSerializer : RawDateTimeSerializer<TelephonyDate>(
    creator = { TelephonyDate(it) },
    formatter = Clock.buildFormat("yyyy-MM-dd", "UTC")
)
