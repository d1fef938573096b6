/*
 * Binds the TelephonyDateTime constructor and a UTC "yyyy-MM-dd HH:mm" format to
 * RawDateTimeSerializer.
 */
package ellevio.serialization

import ellevio.messenger.TelephonyDateTime
import ellevio.singletons.Clock

class TelephonyDateTimeSerializer : RawDateTimeSerializer<TelephonyDateTime>(::TelephonyDateTime, Clock.buildFormat("yyyy-MM-dd HH:mm", "UTC"))
