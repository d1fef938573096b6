/*
 * Wraps a map from service name to enabled flag; rooms is true when any of four conference-room
 * keys maps to true, and missing keys count as disabled.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable

@Serializable
class VatsServices(val services: Map<String, Boolean>) {

    val rooms: Boolean
        get() {
            return (services["CONF_ROOM_1"] == true
                    || services["CONF_ROOM_2"] == true
                    || services["CONF_ROOM_3"] == true
                    || services["CONF_ROOM_4"] == true)
        }

    companion object {
        /**
         * Lists the same keys the rooms getter checks, so the two must be kept in step.
         */
        val ROOMS = listOf("CONF_ROOM_1", "CONF_ROOM_2", "CONF_ROOM_3", "CONF_ROOM_4")
        const val SRTP = "SRTP_ENCRYPTION"
    }
}
