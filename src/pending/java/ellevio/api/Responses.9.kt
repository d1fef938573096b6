package ellevio.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class Responses {

    @Serializable
    class ProductIdFeatures(val features: List<JsonProductIdFeature>? = null)

    /**
     * Decoding fails if account or hash is absent.
     */
    @Serializable
    class Register(
        val account: String,
        val hash: String,
        val productId: String? = null
    )

    /**
     * JSON key "utc" fills stime; absent keys decode as null.
     */
    @Serializable
    class SentMessage(
        val status: String? = null,
        val account: String? = null,
        val localId: String? = null,
        val sid: Long? = null,
        @SerialName("utc") val stime: Long? = null
    )
}
