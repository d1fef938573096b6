package ellevio.api

import kotlinx.serialization.Serializable

// Serializable event payloads, each with its numeric event code.
class Events {
    /**
     * Only from is required when decoding; the fields defaulting to null may be missing from the
     * input.
     */
    @Serializable
    class UserDevicesChanged(
            val from: String,
            val device: JsonUserDevice? = null,
            val action: String? = null
    ) {
        /**
         * Kept in the companion object, so the code is never written into the serialized payload.
         */
        companion object {
            const val code = 308
        }
    }

    @Serializable
    class VcardChanged(
            val account: String,
            val vcard: JsonVcard? = null,
            val deleted: Boolean? = null,
            val fromDeviceId: String? = null,
    ) {
        companion object {
            const val code = 105
        }
    }

    @Serializable
    class VcardNameChanged(
            val account: String? = null,
            val firstName: String? = null,
            val lastName: String? = null
    ) {
        companion object {
            const val code = 102
        }
    }

}
