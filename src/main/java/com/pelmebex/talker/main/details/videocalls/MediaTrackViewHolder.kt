/*
 * Shows one call participant's camera or screen-share track in a RecyclerView cell, or an avatar
 * when there is no picture to show. bind stores the model and view id, registers or releases the
 * texture as a renderer through onViewAttached, and sets the name, microphone icon and status
 * badges; unbind clears the model and releases the renderer and the avatar. The holder shares
 * data, rendererTrack and attachedToWindow across these calls, and registers a renderer only while
 * it is attached, has data and the track is visible. updateAvatarTexture runs after bind, when
 * renderer presence changes, and when the texture gains or loses an image, and it chooses between
 * the picture and the avatar.
 */
package com.pelmebex.talker.main.details.videocalls

import android.view.View
import android.view.ViewGroup

import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ViewVideoSinkBinding
import com.pelmebex.talker.main.details.videocalls.VideoCallViewModel.ViewOptions

import org.webrtc.RendererCommon

import ru.ok.android.externcalls.sdk.layout.ConversationVideoTrackParticipantKey
import ru.ok.android.webrtc.participant.NetworkStatus
import ru.ok.android.webrtc.videotracks.VideoTrackType

import ellevio.config.BuildType
import ellevio.mango.vkcalls.VideoCall
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.singletons.Log
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.getNameTag
import ellevio.utils.objectSimpleIdentity
import ellevio.utils.setOnClickOnceShortListener

class MediaTrackViewHolder(
    private val avatars: Avatars,
    val view: ViewVideoSinkBinding,
    listener: Listener
) :
    RecyclerView.ViewHolder(view.root) {
    /**
     * Click callbacks receive data as it is at click time, which is null after unbind, so
     * receivers must handle a null model.
     */
    interface Listener {
        fun onClick(sender: MediaTrackViewHolder, data: ParticipantMediaTrackModel?, v: View?)
        fun onLongClick(
            sender: MediaTrackViewHolder,
            data: ParticipantMediaTrackModel?,
            v: View?
        ): Boolean
    }


    companion object {
        private val TAG = getNameTag(this::class)
    }

    init {
        view.avatar.setDisableCircularTransformation(true)
        view.textureParent.setOnClickOnceShortListener { v ->
            listener.onClick(this, data, v)
        }
        view.textureParent.setOnLongClickListener { v ->
            listener.onLongClick(this, data, v)
        }
    }

    /**
     * Kept so bind and unbind can reapply the last attach state without the caller passing it
     * again.
     */
    var attachedToWindow = false
        private set

    var data: ParticipantMediaTrackModel? = null
        private set
    /**
     * Track the texture is registered with as a renderer; it is set only when
     * addMediaTrackRenderer returns true, and hasRenderer reflects it.
     */
    private var rendererTrack: ConversationVideoTrackParticipantKey? = null
    var viewId: ParticipantViewId? = null
        private set

    val hasRenderer get() = rendererTrack != null

    /**
     * -1L means no avatar binding is held; otherwise it holds the id from bindAvatarToView, which
     * is later passed to unbindAvatar.
     */
    private var avatarBinding = -1L
    private var avatarFingerprint = ""

    private fun bindAvatar(info: ParticipantMediaTrackModel, isTextureVisible: Boolean) {
        // The built value always contains two dots, so it never equals the initial or reset value,
        // and the first call after a reset always applies. Repeating the same visibility, name and
        // uri skips all rebinding.
        val fingerprint =
            "$isTextureVisible.${info.state.name}.${info.state.avatarUri}"
        if (avatarFingerprint != fingerprint) {
            avatarFingerprint = fingerprint

            // Screen-capture tracks show sharingAvatar instead of the contact avatar, and both are
            // hidden while the picture is visible.
            val isAvatarVisible = !isTextureVisible && info.mediaTrack.type != VideoTrackType.SCREEN_CAPTURE
            val isSharingAvatarVisible = !isTextureVisible && info.mediaTrack.type == VideoTrackType.SCREEN_CAPTURE

            view.avatar.isVisible = isAvatarVisible
            view.sharingAvatar.isVisible = isSharingAvatarVisible

            // The old binding is released before any new one, so at most one is held; it stays -1
            // while the avatar is hidden.
            if (avatarBinding != -1L) {
                avatars.unbindAvatar(avatarBinding)
                avatarBinding = -1L
            }
            if (isAvatarVisible) {
                avatarBinding = avatars.bindAvatarToView(
                    account = info.state.account.avatarAccount,
                    type = AvatarType.CONTACT,
                    size = AvatarSize.LARGEST,
                    imageView = view.avatar,
                    uri = info.state.avatarUri,
                    name = info.state.name,
                    -2
                )
            }
        }
    }


    /**
     * Reapplies scaling and name visibility without a full bind, and does nothing when unbound.
     * Screen capture defaults to fitting the whole frame and camera video defaults to filling and
     * cropping, unless options.scale is set.
     */
    fun applyViewOptions(options: ViewOptions?, isFocused: Boolean) {
        val info = data ?: return
        view.texture.scalingType = if (info.mediaTrack.type == VideoTrackType.SCREEN_CAPTURE) {
            options?.scale ?: RendererCommon.ScalingType.SCALE_ASPECT_FIT
        } else {
            options?.scale ?: RendererCommon.ScalingType.SCALE_ASPECT_FILL
        }
        view.texture.requestLayout()
        // hideName wins when set; otherwise the name is hidden only for a focused screen capture,
        // and isInvisible keeps its space in the layout.
        view.name.isInvisible = options?.hideName
            ?: (isFocused && info.mediaTrack.type == VideoTrackType.SCREEN_CAPTURE)
    }


    fun setZoomable(zoomable: Boolean) {
        // A null zoomable child turns off zoom handling in the parent.
        view.textureParent.zoomableChild = (if (zoomable) view.texture else null)
        view.texture.isZoomable = zoomable
    }

    fun bind(
        call: VideoCall,
        model: ParticipantMediaTrackModel,
        viewId: ParticipantViewId,
        options: ViewOptions?,
        isPinned: Boolean,
        isFocused: Boolean
    ) {
        Log.d(TAG, "#bind - ${view.texture.objectSimpleIdentity} – ${model.mediaTrack}")
        // A holder may only be rebound to the same track; anything else is reported, not thrown
        val current = this.data
        if (current != null && current.mediaTrack != model.mediaTrack) {
            Log.wtf("check", getCurrentStackTrace())
        }
        this.data = model
        this.viewId = viewId


        // Runs with the new data; if the holder is detached, this releases any renderer it still
        // holds.
        onViewAttached(call, attachedToWindow)

        view.texture.scalingType = if (model.mediaTrack.type == VideoTrackType.SCREEN_CAPTURE) {
            options?.scale ?: RendererCommon.ScalingType.SCALE_ASPECT_FIT
        } else {
            options?.scale ?: RendererCommon.ScalingType.SCALE_ASPECT_FILL
        }

        // Set on each bind and reads data when called, so frame arrival or loss refreshes the
        // avatar for the current model.
        view.texture.onHasImageChanged = {
            updateAvatarTexture()
        }

        view.name.isInvisible = options?.hideName
            ?: (isFocused && model.mediaTrack.type == VideoTrackType.SCREEN_CAPTURE)
        view.name.text = when (model.mediaTrack.participantId) {
            // The local participant is labelled with the localized "you" string instead of their
            // name.
            call.myParticipantId -> view.name.context.getString(R.string.chat_list_you)
            else -> model.state.name.toString()
        }
        // The mic-off icon goes at the end, only for non-screen-capture tracks whose participant
        // has no audio.
        view.name.setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            if (model.mediaTrack.type == VideoTrackType.SCREEN_CAPTURE || model.state.hasAudio)
                0 else R.drawable.icon_videocall_participant_mic_off, 0
        )

        // These badges appear only on camera tracks, never on screen-capture tracks.
        view.speechHighlight.isVisible =
            model.state.isTalking && model.mediaTrack.type == VideoTrackType.VIDEO
        view.handUp.isVisible =
            model.state.isHandUp && model.mediaTrack.type == VideoTrackType.VIDEO
        view.pinned.isVisible = isPinned
        view.sharing.isVisible =
            model.state.hasScreenShare && model.mediaTrack.type == VideoTrackType.VIDEO
        // The quality indicator shows when the participant is disconnected or the network status
        // is BAD.
        view.quality.isGone = model.state.isConnected &&
            model.state.networkStatus != NetworkStatus.BAD

        updateAvatarTexture()
    }


    private fun updateAvatarTexture() {
        val info = data ?: return
        // The picture counts as shown only if the track is enabled, a renderer is registered and a
        // frame has arrived; otherwise the avatar is used.
        val isTextureVisible =
            info.isTextureVisible() && hasRenderer && view.texture.getHasImage()
        if (BuildType.devFeatures.vkVcs.newUI) {
            // Shows the waiting indicator while a renderer is registered but no frame has arrived
            // yet.
            view.waitingVideo.isVisible =
                info.isTextureVisible() && hasRenderer && !view.texture.getHasImage()
        }
        bindAvatar(info, isTextureVisible)

    }

    fun onViewAttached(call: VideoCall, attached: Boolean) {
        val info = data

        Log.d(TAG, "#onViewAttached $attached, ${view.texture.objectSimpleIdentity}: ${info?.mediaTrack}")
        attachedToWindow = attached
        val hadRenderer = hasRenderer

        if (attached && info != null && info.isTextureVisible()) {
            // With the debug flag on, a renderer for another track fails require; otherwise it is
            // only logged.
            if (BuildType.devFeatures.vkVcs.debug) {
                require(rendererTrack == null || rendererTrack == info.mediaTrack)
            } else if (rendererTrack != null && rendererTrack != info.mediaTrack) {
                Log.wtf("check", getCurrentStackTrace())
            }

            if (
                call.ui.addMediaTrackRenderer(
                    info.mediaTrack,
                    view.texture
                )
            ) {

                // If the add returns false, rendererTrack keeps its previous value.
                rendererTrack = info.mediaTrack
            }
        } else {
            // Reached on detach, after unbind, or when the track is not visible.
            rendererTrack?.let {
                call.ui.removeMediaTrackRenderer(it, view.texture)
            }
            rendererTrack = null

            // Re-adding the texture view resets its surface and keeps it at the bottom of the stack
            with(view.texture) {
                val parent = parent as ViewGroup
                parent.removeView(this)
                parent.addView(this, 0)
            }
        }

        // The avatar is refreshed only when renderer presence flips, for example from none to
        // registered.
        if (hasRenderer != hadRenderer) {
            updateAvatarTexture()
        }
    }

    private fun unbindAvatar() {
        if (avatarBinding != -1L) {
            avatars.unbindAvatar(avatarBinding)
            avatarBinding = -1L
        }
        view.avatar.setImageDrawable(null)
        // Resetting the fingerprint makes the next bindAvatar redo visibility and binding.
        avatarFingerprint = ""
    }

    fun unbind(call: VideoCall) {
        // Calling unbind on an empty holder does nothing.
        val info = data ?: return

        Log.d(TAG, "#unbind - ${this.objectSimpleIdentity} – ${info.mediaTrack}")
        data = null
        this.viewId = null
        // With data now null, onViewAttached takes the release branch, so the renderer is always
        // removed.
        onViewAttached(call, attachedToWindow)
        unbindAvatar()
    }

}

/**
 * Returns false for a null model and for track types other than VIDEO and SCREEN_CAPTURE.
 */
fun ParticipantMediaTrackModel?.isTextureVisible() =
    this?.mediaTrack?.type?.let { videoTrackType ->
        when (videoTrackType) {
            VideoTrackType.VIDEO -> this.state.hasVideo
            VideoTrackType.SCREEN_CAPTURE -> this.state.hasScreenShare
            else -> false
        }
    } ?: false
