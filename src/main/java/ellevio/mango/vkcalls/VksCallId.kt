/*
 * Identifies a video call by its access key and optional session id, and derives the join URL and
 * an md5 id that the notification ids are built from. Construction rejects empty strings and logs
 * when the sessionIdRequired flag is on but no session id is given. The same flag decides whether
 * equals and hashCode look at sessionId, which keeps the two consistent.
 */
package ellevio.mango.vkcalls

import kotlinx.serialization.Serializable
import ellevio.config.BuildType
import ellevio.singletons.Log
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.md5

@Serializable
data class VksCallId(
    val accessKey: String,
    val sessionId: String?
) {
    val joinUrl = VideoCalls.joinUrlFromAccessKey(accessKey)
    /**
     * The session id comes first, so calls that share an access key still get distinct ids when
     * their sessions differ.
     */
    val id = run {
        if (sessionId != null)
            md5(sessionId)
        else
            md5(accessKey)
    }

    init {
        require(accessKey.isNotEmpty()) { "accessKey is empty" }
        if (sessionId != null)
            require(sessionId.isNotEmpty()) { "sessionId is empty" }
        if (BuildType.devFeatures.vkVcs.sessionIdRequired && sessionId == null) {
            Log.wtf("check", "sessionId required" + "\n" + getCurrentStackTrace())
        }
    }

    companion object {
        val EMPTY = VksCallId(accessKey = "none", sessionId = "none")
    }

    val notificationId: String
        get() = id
    val inviteNotificationId: String
        get() = "vksInvite.$notificationId"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VksCallId) return false
        return accessKey == other.accessKey
                && (sessionId == other.sessionId || !BuildType.devFeatures.vkVcs.sessionIdRequired)

    }

    override fun hashCode(): Int {
        var result = accessKey.hashCode()
        result = 31 * result + (if (BuildType.devFeatures.vkVcs.sessionIdRequired) (sessionId?.hashCode() ?: 0) else 0)
        return result
    }
}
