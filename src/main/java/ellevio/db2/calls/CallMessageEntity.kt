/*
 * Room row for one call-history entry, keyed by sid, keeping the message kind, server time, flags,
 * raw payload and the video-session chat account and ids next to the filter key used for search.
 */
package ellevio.db2.calls

import androidx.room.Entity
import androidx.room.PrimaryKey
import ellevio.messenger.CallItem
import ellevio.messenger.CallMessage
import ellevio.messenger.MsgFlags
import ellevio.messenger.MsgKind
import ellevio.messenger.VideoSessionMessage

@Entity(tableName = "calls_history")
class CallMessageEntity(
        @PrimaryKey
        val sid: Long,
        val kind: String,
        val stime: Long,
        val flags: MsgFlags,
        val payload: String?,
        val vksChat: String?,
        val accessKey: String?,
        val sessionId: String?,
        val filterKey: String
) {
    fun toCallItem(): CallItem {
        return CallItemImpl(when (kind) {
            // Call messages get an empty string for a null payload while video sessions take it as
            // is; an unknown kind throws NotImplementedError.
            MsgKind.CALL.value -> CallMessage(sid, stime, payload.orEmpty(), flags)
            MsgKind.VIDEO_SESSION.value -> VideoSessionMessage(sid, stime, payload, flags)
            else -> {
                throw NotImplementedError()
            }
        })
    }
}
