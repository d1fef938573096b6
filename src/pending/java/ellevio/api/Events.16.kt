package ellevio.api

import kotlinx.serialization.Serializable

// Event payloads for personal contacts and personal lists (list changed, list removed,
// contact removed and contact saved), each with its numeric event code.
@Suppress("unused")
class Events {

    /**
     * The payload may leave out fromDeviceId; it then decodes as null.
     */
    @Serializable
    class PersonalListChanged(val from: String, val fromDeviceId: String? = null) {
        companion object {
            const val code = 312
        }
    }

    @Serializable
    class PersonalListRemoved(val from: String, val fromDeviceId: String? = null) {
        companion object {
            const val code = 313
        }
    }

    @Serializable
    class PersonalRemoved(val contact: JsonPersonalRemovedContact) {
        companion object {
            const val code = 310
        }
    }

    /**
     * A payload that omits avatarUpdated decodes with it set to true, so the avatar counts as
     * changed unless the sender says it did not.
     */
    @Serializable
    class PersonalSaved(
        val fromDeviceId: String? = null,
        val contact: JsonPersonalContact,
        val avatarUpdated: Boolean = true
    ) {
        companion object {
            const val code = 311
        }
    }

}
