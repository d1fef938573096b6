/*
 * Supplies an animoji data source that reports itself as disabled, has its channel behavior fixed
 * at NONE, and ignores release, animoji-change and ready-callback requests.
 */
package ellevio.mango.vkcalls.classes

import ru.ok.android.webrtc.animoji.render.api.AnimojiDataSupplierInterface
import ru.ok.android.webrtc.animoji.render.api.AnimojiRenderInterface
import ru.ok.android.webrtc.animoji.render.api.AnimojiSvgResource
import ru.ok.android.webrtc.animoji.util.AnimojiChannelBehavior
import ru.ok.android.webrtc.participant.CallParticipant

class AnimojiDataSupplierFix : AnimojiDataSupplierInterface {
    override fun getResourcePackPath(): String {
        TODO("Not yet implemented")
    }

    override fun getModelPath(): String {
        TODO("Not yet implemented")
    }

    override fun getSvg(key: CallParticipant.ParticipantId): AnimojiSvgResource {
        TODO("Not yet implemented")
    }

    override fun requestResolveParticipantIdFromInternal(id: CallParticipant.ParticipantId): Boolean {
        TODO("Not yet implemented")
    }

    /**
     * The class holds no resources, so there is nothing to free here.
     */
    override fun release() {
    }

    /**
     * This is set once at construction and never reassigned, so the reported behavior stays NONE
     * for the object's whole life.
     */
    override val behavior: AnimojiChannelBehavior = AnimojiChannelBehavior.NONE

    override fun enabled(): Boolean {
        // This returns a constant, and no state in the class can make it true.
        return false
    }

    override fun handleAnimojiChanged(participantId: CallParticipant.ParticipantId) {
    }

    override fun getLibPath(): String {
        TODO("Not yet implemented")
    }


    override fun createRender(onCreated: (AnimojiRenderInterface) -> Unit) {
        TODO("Not yet implemented")
    }

    /**
     * The callback is neither stored nor invoked, so onReady never runs through this supplier.
     */
    override fun addOnReadyCallback(onReady: () -> Unit) {
    }
}
