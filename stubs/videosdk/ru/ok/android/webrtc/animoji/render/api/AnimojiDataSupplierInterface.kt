// Stand-in for the video-call SDK (not served by any registry): what the app supplies for animoji.
package ru.ok.android.webrtc.animoji.render.api

import ru.ok.android.webrtc.animoji.util.AnimojiChannelBehavior
import ru.ok.android.webrtc.participant.CallParticipant

interface AnimojiDataSupplierInterface {
    val behavior: AnimojiChannelBehavior
    fun enabled(): Boolean
    fun getLibPath(): String
    fun getModelPath(): String
    fun getResourcePackPath(): String
    fun getSvg(key: CallParticipant.ParticipantId): AnimojiSvgResource
    fun requestResolveParticipantIdFromInternal(id: CallParticipant.ParticipantId): Boolean
    fun handleAnimojiChanged(participantId: CallParticipant.ParticipantId)
    fun createRender(onCreated: (AnimojiRenderInterface) -> Unit)
    fun addOnReadyCallback(onReady: () -> Unit)
    fun release()
}

interface AnimojiRenderInterface {
    fun acceptSvg(svg: ByteArray, size: Int)
}
