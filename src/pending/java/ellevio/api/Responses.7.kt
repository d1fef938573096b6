package ellevio.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class Responses {
    @Serializable
    class OutgoingLines(
        val outgoinglinesRaw: List<OutgoingLine>? = null,
        val regions: List<OutgoingLineRegion>? = null
    ) {
        /**
         * Decoding fails when number is absent; every other field defaults to null.
         */
        @Serializable
        class OutgoingLine(
            @SerialName("abonent_id") val abonentId: Long? = null,
            val number: String,
            val name: String? = null,
            val comment: String? = null,
            val region: String? = null
        )

        /**
         * Decoding fails when region is absent.
         */
        @Serializable
        class OutgoingLineRegion(
            val name: String? = null,
            val region: Int
        )
    }

}
