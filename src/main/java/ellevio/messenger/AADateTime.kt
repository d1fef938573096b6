package ellevio.messenger

import kotlinx.serialization.Serializable
import ellevio.serialization.AADateTimeSerializer

@Serializable(with = AADateTimeSerializer::class)
class AADateTime(rawMillis: Long) : RawDateTime(rawMillis) {
    // The plugin gives the companion serializer(), returning the serializer the annotation names.
    companion object
}
