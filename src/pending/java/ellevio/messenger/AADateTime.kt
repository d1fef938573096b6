package ellevio.messenger

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import ellevio.serialization.AADateTimeSerializer

@Serializable(with = AADateTimeSerializer::class)
class AADateTime(rawMillis: Long) : RawDateTime(rawMillis) {
    companion object {
        /**
         * Exposes the same serializer the annotation names, for explicit lookup.
         */
        fun serializer(): KSerializer<AADateTime> = AADateTimeSerializer()
    }
}
