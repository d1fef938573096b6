package ellevio.mango.Auth

import kotlinx.serialization.Serializable

class MangoAuthorizerEndpoints
{

    class Responses {
        /**
         * Only result is required when decoding; other fields default to null if missing.
         */
        @Serializable
        class Auth(
            val result: Int?,
            val auth_token: String? = null,
            val refresh_token: String? = null,
            val product_id: String? = null,
            val delay: Int? = null
        )
    }


    companion object {
        const val APP_ID = "MT.Mobile"
    }
}
