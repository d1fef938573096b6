/*
 * Room entity and serializable record of one active chat video call, keyed by callSid in table
 * "active"; chatId is serialized as chatAccount.
 */
package ellevio.mango.vkcalls

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Entity(tableName = "active")
@Serializable
data class ChatVideoSession(
    @PrimaryKey val callSid: Long,
    @SerialName("chatAccount") val chatId: String,
    val accessKey: String,
    val sessionId: String,
    val startedAt: Long,
) {
    /**
     * Built anew on each read from accessKey and sessionId.
     */
    val callId: VksCallId
        get() = VksCallId(accessKey, sessionId)
}
