package ellevio.messenger

import kotlinx.serialization.Serializable
import ellevio.serialization.AADateSerializer

@Serializable(with = AADateSerializer::class)
class AADate(rawMillis: Long) : RawDateTime(rawMillis) {
    // The plugin gives the companion serializer(), returning the serializer the annotation names.
    companion object
}
