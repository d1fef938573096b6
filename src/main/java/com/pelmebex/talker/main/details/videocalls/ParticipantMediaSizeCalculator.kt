/*
 * Decides the resolution and scaling at which each visible participant video track is requested,
 * and which tracks stream at all. setOrder must be called first with the pin, the grid order and
 * per-track info, because calcRequiredMediaSize considers only holders whose track appears in that
 * info. Each calculation picks a size per rendering view from its on-screen dimensions and role,
 * merges views of the same track, and caps the result at 15 tracks by priority. It then starts or
 * stops texture streams and returns the list only when it differs from the previous result.
 */
package com.pelmebex.talker.main.details.videocalls

import com.pelmebex.talker.App
import com.pelmebex.talker.main.details.videocalls.ParticipantPriorityRules.Group
import com.pelmebex.talker.main.details.videocalls.ParticipantPriorityRules.ParticipantMediaTrackOrderInfo
import com.pelmebex.talker.main.details.videocalls.VideoCallViewModel.ViewOptions
import org.webrtc.RendererCommon
import org.webrtc.Size
import ru.ok.android.externcalls.sdk.layout.ConversationVideoTrackParticipantKey
import ru.ok.android.webrtc.videotracks.VideoTrackType
import ellevio.config.BuildType
import ellevio.singletons.Log
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class ParticipantMediaSizeCalculator {

    /**
     * Result of the last calculation, kept only to decide whether a new result must be returned.
     */
    private var lastRequiredMediaSizes: Map<ConversationVideoTrackParticipantKey, ParticipantViewState> = emptyMap()
    private var orderInfo: Map<ConversationVideoTrackParticipantKey, ParticipantMediaTrackOrderInfo> = emptyMap()
    private var priorities: List<ConversationVideoTrackParticipantKey> = emptyList()

    /**
     * Rounds to an int and bumps odd values up by one, e.g. 359.6 becomes 360, 240.4 stays 240 and
     * 241 becomes 242.
     */
    private fun Float.even() = roundToInt().let { it + it.mod(2) }

    /**
     * Swaps width and height for a portrait texture so the requested size matches the view's
     * orientation.
     */
    private fun Size.aspectSize(holder: MediaTrackViewHolder?): Size =
        if (holder != null && holder.view.texture.width < holder.view.texture.height)
            Size(height, width)
        else
            this

    fun setOrder(
        pinned: ConversationVideoTrackParticipantKey?,
        grid: List<ConversationVideoTrackParticipantKey>,
        info: Map<ConversationVideoTrackParticipantKey, ParticipantMediaTrackOrderInfo>
    ) {
        orderInfo = info
        // Pinned track first, then the grid order; this order decides which tracks survive the
        // 15-stream cap.
        priorities = arrayListOf<ConversationVideoTrackParticipantKey>().apply {
            if (pinned != null) {
                add(pinned)
            }
            addAll(grid)
        }
    }

    fun calcRequiredMediaSize(
        options: Map<ParticipantViewId, ViewOptions>,
        allViews: Set<MediaTrackViewHolder>,
        focused: ConversationVideoTrackParticipantKey?,
        viewMode: ViewMode,
    ): List<Pair<ConversationVideoTrackParticipantKey, ParticipantViewState>>? {
        val views = linkedMapOf<ParticipantViewId, Pair<MediaTrackViewHolder, ParticipantMediaTrackOrderInfo>>()
        // Only holders with a renderer, a bound view id and a model reporting isTextureVisible
        // take part; map order follows the iteration order of allViews.
        for (holder in allViews) {
            if (!holder.hasRenderer) continue
            val viewId = holder.viewId ?: continue
            val info = orderInfo[viewId.trackId]
            if (info != null && info.model.isTextureVisible()) {
                views[viewId] = holder to info
            }
        }
        // Texture pixels are divided by density to get dp, and a density below 1 is treated as 1.
        val density = max(1f, App.instance.resources.displayMetrics.density)
        var required = linkedMapOf<ConversationVideoTrackParticipantKey, ParticipantViewState>()
        for ((viewId, data) in views) {
            val key = viewId.trackId
            val holder = data.first
            val info = data.second
            val opts = options[viewId]
            val isMe = info.group == Group.ME
            val pState = info.model.state
            val hasVideo = info.mediaTrack.type == VideoTrackType.VIDEO && pState.hasVideo
            val hasScreen = info.mediaTrack.type == VideoTrackType.SCREEN_CAPTURE && pState.hasScreenShare
            // The local user's own screen share gets no size and is never started here.
            if (isMe && hasScreen) continue

            val scale = opts?.scale
                ?: if (info.mediaTrack.type == VideoTrackType.SCREEN_CAPTURE)
                    RendererCommon.ScalingType.SCALE_ASPECT_FIT
                else
                    RendererCommon.ScalingType.SCALE_ASPECT_FILL
            // Own camera ranges from 480p to 720p and screen share is fixed at the maximum. The
            // focused track, or a speaker in focused mode, ranges from 480p to 1080p, and every
            // other tile is held at 240p.
            val v = when {
                hasVideo && isMe -> SizeLimits(SIZE_SPEAKER, SIZE_720p)
                hasScreen -> SizeLimits(SIZE_SCREENSHARE, SIZE_SCREENSHARE)
                info.mediaTrack == focused -> SizeLimits(SIZE_SPEAKER, SIZE_1080p)
                viewMode == ViewMode.FOCUSED && info.group == Group.SPEAKERS -> SizeLimits(SIZE_SPEAKER, SIZE_1080p)
                else -> SizeLimits(SIZE_ITEM, SIZE_240p)
            }
            val screenSize = holder.view.texture
            // Within the limits, the largest standard size not above the view's shorter side
            val targetSize = min((screenSize.width / density).even(), (screenSize.height / density).even()).let { height ->
                when {
                    // Example: a 1080x1920 px texture at density 1.5 gives 720 dp. With speaker
                    // limits, 720 passes the 480 check but not the 720 one, so 480p is chosen, and
                    // aspectSize turns it into 480x854. With item limits, anything above 240
                    // returns the 240p maximum.
                    height <= v.min.height -> v.min
                    height > v.max.height -> v.max
                    height > SIZE_MAX.height -> SIZE_MAX
                    height > SIZE_1080p.height -> SIZE_1080p
                    height > SIZE_720p.height -> SIZE_720p
                    height > SIZE_480p.height -> SIZE_480p
                    height > SIZE_360p.height -> SIZE_360p
                    else -> v.min
                }
            }
            val size = targetSize.aspectSize(holder)

            // A track shown in several frames keeps its largest requested size
            val current = required[key]?.takeIf { it.size.height > size.height }
            // For example, a track at 240p in the list and 480p in the speaker frame requests
            // 480p. On equal heights the later view replaces the earlier one, scale included.
            required[key] = current ?: ParticipantViewState(size, scale)
        }

        // At most 15 streams stay active: priority tracks first, the rest stop streaming
        if (required.size > 15) {
            val m = linkedMapOf<ConversationVideoTrackParticipantKey, ParticipantViewState>()
            for (key in priorities) {
                // remove takes priority entries out of required, so the next loop fills the
                // remaining slots only from non-priority tracks, in view order.
                m[key] = required.remove(key) ?: continue
                if (m.size == 15) break
            }
            for ((k, v) in required) {
                if (m.size < 15) {
                    m[k] = v
                } else {
                    // Tracks past the cap stop streaming in both the list frame and the speaker
                    // frame.
                    views[ParticipantViewId(k, ParticipantViewId.FrameType.LIST)]?.first?.view?.texture?.stopStream()
                    views[ParticipantViewId(k, ParticipantViewId.FrameType.SPEAKER)]?.first?.view?.texture?.stopStream()
                }
            }
            required = m
        }

        if (BuildType.devFeatures.vkVcs.debug) {
            Log.d("ParticipantMediaSizeCalculator", "FRAMES#calcRequiredMediaSize ${required.size} : ${required.keys}")
        }
        // Each kept track is started in both frames, including any that an earlier call had
        // stopped.
        required.keys.forEach { key ->
            views[ParticipantViewId(key, ParticipantViewId.FrameType.LIST)]?.first?.view?.texture?.startStream()
            views[ParticipantViewId(key, ParticipantViewId.FrameType.SPEAKER)]?.first?.view?.texture?.startStream()
        }

        // When the same keys map to equal states, the method returns null and leaves the stored
        // result untouched.
        val changed = lastRequiredMediaSizes.size != required.size ||
            required.any { (key, value) -> lastRequiredMediaSizes[key] != value }
        if (!changed) {
            return null
        }
        lastRequiredMediaSizes = required
        return required.toList()
    }

    companion object {
        private val SIZE_240p = Size(426, 240)
        private val SIZE_360p = Size(640, 360)
        private val SIZE_480p = Size(854, 480)
        private val SIZE_720p = Size(1280, 720)
        private val SIZE_1080p = Size(1920, 1080)
        private val SIZE_MAX = Size(3840, 2160)
        private val SIZE_SCREENSHARE = SIZE_MAX
        private val SIZE_SPEAKER = SIZE_480p
        private val SIZE_ITEM = SIZE_240p
    }

    private class SizeLimits(val min: Size, val max: Size)
}
