/*
 * Defines a serializable device record with optional fields that converts into the messenger's
 * UserDevice.
 */
package ellevio.api

import kotlinx.serialization.Serializable
import ellevio.messenger.UserDevice

/** JSON DTO of [ellevio.messenger.UserDevice]. */
@Serializable
class JsonUserDevice(
    val deviceId: String,
    val model: String? = null,
    val os: String? = null,
    val ip: String? = null,
    val country: String? = null,
    val status: JsonStatus? = null,
) {

    /**
     * Null model, os, ip or country become empty strings; a null status still goes to toStatus,
     * whose receiver must therefore be nullable for this to compile.
     */
    fun toUserDevice() = UserDevice(
        deviceId,
        model ?: "",
        os ?: "",
        ip ?: "",
        country ?: "",
        status.toStatus(),
    )
}
