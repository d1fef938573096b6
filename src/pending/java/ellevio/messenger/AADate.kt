package ellevio.messenger

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import ellevio.serialization.AADateSerializer

@Serializable(with = AADateSerializer::class)
class AADate(rawMillis: Long) : RawDateTime(rawMillis) {
    companion object {
        /**
         * Exposes the same serializer the annotation names, for explicit lookup.
         */
        fun serializer(): KSerializer<AADate> = AADateSerializer()
    }
}
