package ellevio.api

import kotlinx.serialization.Serializable

class Events {
        /**
         * Defaults make these fields optional for kotlinx.serialization, so a message missing them
         * still decodes, leaving null.
         */
        @Serializable
        class AvatarChanged(
            val account: String,
            val avatarId: String? = null,
            val fromDeviceId: String? = null
        ) {
            companion object {
                const val code = 103
            }
        }

        @Serializable
        class BalanceChanged(val balance: JsonBalance? = null) {
            companion object {
                const val code = 106
            }
        }

        /**
         * With no default, deleted is required, so decoding throws when the key is absent.
         */
        @Serializable
        class CallRemoved(val deleted: Long) {
            companion object {
                const val code = 603
            }
        }

        @Serializable
        class CallsCtiUpdated(val message: JsonMessage) {
            companion object {
                const val code = 608
            }
        }
}
