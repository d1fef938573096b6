/*
 * Pairs the AADate constructor with a dd.MM.yyyy UTC format for RawDateTimeSerializer.
 */
package ellevio.serialization

import ellevio.messenger.AADate
import ellevio.singletons.Clock

class AADateSerializer : RawDateTimeSerializer<AADate>(::AADate, Clock.buildFormat("dd.MM.yyyy", "UTC"))
