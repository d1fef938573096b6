package ellevio.api

import kotlinx.serialization.Serializable

class Events {
    @Serializable
    class FeatureToggles(val features: Array<String>?) {
        companion object {
            const val code = 112
        }
    }

    @Serializable
    class LogRequest(val logRequestId: String) {
        companion object {
            const val code = 1201
        }
    }

    /**
     * fromDeviceId defaults to null, so JSON without it still decodes; message has no default and
     * must be present.
     */
    @Serializable
    class MessageAdded(
        val fromDeviceId: String? = null,
        val message: JsonMessage
    ) {
        companion object {
            const val code = 401
        }
    }

    /**
     * Only from and till are required; account and fromDeviceId may be omitted.
     */
    @Serializable
    class MessageDelivered(
        val account: String? = null,
        val from: String,
        val till: Long,
        val fromDeviceId: String? = null
    ) {
        companion object {
            const val code = 405
        }
    }

}
