/*
 * Pairs the AADateTime constructor with a dd.MM.yyyy HH:mm UTC format for RawDateTimeSerializer.
 */
package ellevio.serialization

import ellevio.messenger.AADateTime
import ellevio.singletons.Clock

class AADateTimeSerializer : RawDateTimeSerializer<AADateTime>(::AADateTime, Clock.buildFormat("dd.MM.yyyy HH:mm", "UTC"))
