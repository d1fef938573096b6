/*
 * Holds a serialized status whose fields are all optional and converts it into a Status,
 * substituting defaults or returning Status.EMPTY when conversion throws.
 */
package ellevio.api

import kotlinx.serialization.Serializable
import ellevio.config.BuildType
import ellevio.messenger.Status
import ellevio.messenger.StatusType
import ellevio.singletons.Log

@Serializable
class JsonStatus(
    val type:String? = null,
    val lastSeen:Long? = null,
    val text: String? = null,
    val platform: String? = null
){

    fun toStatus(): Status {
        return try {
            // A non-numeric type makes toInt throw, while a non-numeric platform quietly becomes 0
            // and a missing lastSeen becomes 0L.
            Status(
                StatusType.byOrdinal(type?.toInt()),
                text,
                lastSeen ?: 0L,
                platform?.toIntOrNull() ?: 0
            )
        } catch (e: Exception){
            // The exception is logged as a warning under the Status class name.
            Log.w(Status::class.java.name, e)
            BuildType.devFeatures.logs.showValidationExceptions
            Status.EMPTY
        }
    }
}
