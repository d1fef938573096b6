/*
 * Keys a participant's video view by track and by the frame showing it.
 */
package com.pelmebex.talker.main.details.videocalls

import ru.ok.android.externcalls.sdk.layout.ConversationVideoTrackParticipantKey

data class ParticipantViewId(val trackId: ConversationVideoTrackParticipantKey, val frame: FrameType) {
    enum class FrameType { LIST, SPEAKER }
}
