/*
 * Connects one VideoCall's participant state to a grid of media-track views plus a single large
 * speaker view. Call events arrive through stateListener, which rebuilds or merges the items map
 * (one entry per participant per track type). adapterDelegate.updateItems then sorts that map,
 * computes a DiffUtil result, chooses the focused track and notifies the UI Listener. Bound
 * holders and per-view options feed a task posted with a 300 ms delay that tells call.ui which
 * tracks to receive. Toasts go through inviteController, and the expected call order is
 * attachView, releaseView and finally release.
 */
package com.pelmebex.talker.main.details.videocalls

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ViewVideoSinkBinding
import com.pelmebex.talker.main.details.videocalls.ParticipantToasts.dismissInviteToast
import com.pelmebex.talker.main.details.videocalls.ParticipantToasts.showToast
import com.pelmebex.talker.main.details.videocalls.ParticipantToasts.updateToast
import org.webrtc.RendererCommon
import ru.ok.android.externcalls.sdk.layout.ConversationVideoTrackParticipantKey
import ru.ok.android.webrtc.videotracks.VideoTrackType
import ellevio.mango.vkcalls.ParticipantState
import ellevio.mango.vkcalls.VideoCall
import ellevio.mango.vkcalls.VksAccount
import ellevio.mango.vkcalls.classes.NoopVideoCallStateListener
import ellevio.messenger.Avatars
import ellevio.sentry.actions.SentryVkVideoCall
import ellevio.singletons.Log
import ellevio.utils.TransitiveBoolean
import ellevio.utils.currentStackTrace
import ellevio.utils.nameTag
import ellevio.utils.objectSimpleIdentity
import ellevio.utils.postDebounced
import ellevio.utils.uiHandler

/**
 * Outlives view attachment: uiListener is null between releaseView and attachView, so every UI
 * callback is null-checked and participant events are ignored while detached.
 */
class VideoCallViewModel(
    val call : VideoCall,
    private val avatars: Avatars,
    private val onCallEnd: OnCallEndListener
) {
    companion object {
        private val TAG = this::class.nameTag
    }

    /**
     * Implemented by the screen; calls reach it only while it is set through attachView.
     */
    interface Listener {
        fun onCallStateChanged()
        fun onMyParticipantChanged()
        fun onLayoutChanged()
        fun onGridItemsChanged(diff : DiffUtil.DiffResult, countChanged : Boolean)
        fun onInvitesChanged()
        fun onRecordStateChange(prevState: TransitiveBoolean, state: TransitiveBoolean, by: VksAccount?)
        // пинованный холдер может еще не существовать
        fun requirePinnedView(builder : (ViewGroup, MediaTrackViewHolder.Listener) -> MediaTrackViewHolder?) : MediaTrackViewHolder?
        fun releasePinnedView() : MediaTrackViewHolder?
        fun requireToasts() : ToastStackView?
    }

    /**
     * Receives the end of the call and its error, if any, forwarded from stateListener even when
     * no view is attached.
     */
    fun interface OnCallEndListener {
        fun onCallEnded(throwable: Throwable?)
    }

    /**
     * Every known track, keyed by participant and track type; replaced as a whole by setItems and
     * never mutated in place.
     */
    private var items : Map<ConversationVideoTrackParticipantKey, ParticipantMediaTrackModel> = mapOf()
    /**
     * Track shown in the speaker view; set only through setFocused from updateItems, so it can
     * differ from pinned when the sort rules pick another track.
     */
    var focused : ParticipantMediaTrackModel? = null
        private set
    /**
     * Track the sort rules should favour; null means nothing is pinned.
     */
    var pinned : ParticipantMediaTrackModel? = null
        private set
    /**
     * With raiseEvent false the grid is not refreshed, so the caller must refresh it, as
     * onParticipantChanged does when it will call setItems anyway.
     */
    fun setPinned(value: ParticipantMediaTrackModel?, raiseEvent: Boolean) {
        if (value == pinned)
            return

        pinned = value
        if (raiseEvent)
            internalUpdateItems()
    }

    /**
     * Holders currently bound, grid and speaker alike; the visible-participant task reads this set
     * to decide which tracks to request.
     */
    private val viewHolders = mutableSetOf<MediaTrackViewHolder>()

    /**
     * Per-view scale and name overrides; an entry exists only while at least one option is
     * non-null.
     */
    private val viewOptions = mutableMapOf<ParticipantViewId, ViewOptions>()

    private val mediaSizeCalculator = ParticipantMediaSizeCalculator()

    /**
     * Adapter side of the model: owns the sorted grid list and the diff state, while items stays
     * the source of truth.
     */
    val adapterDelegate = object : MediaTracksAdapter.Delegate {
        private val sortRules = ParticipantPriorityRules(call.myParticipantId)
        // Filled by getSorted and then read by getFocused and the size calculator, so getSorted
        // must run first in each update.
        private val orderInfo = mutableMapOf<ConversationVideoTrackParticipantKey, ParticipantPriorityRules.ParticipantMediaTrackOrderInfo>()
        private val diffCallback = MediaTracksDiffCallback()
        private var gridItems = emptyList<ParticipantMediaTrackModel>()

        // Resets the diff baseline; called on attach and before a full rebuild from all
        // participants.
        override fun invalidateAll() {
            Log.d(TAG, "#invalidateAll")
            diffCallback.reset()
        }

        override fun updateItems() {
            Log.d(TAG, "#updateItems")

            val oldItems = gridItems

            // The pinned track key is passed so the sort rules can favour it; the copy is mutable
            // because the focused entry may be removed below.
            val items = sortRules.getSorted(this@VideoCallViewModel.items, pinned?.mediaTrack, orderInfo).toMutableList()
            val sortedFocused = sortRules.getFocused(orderInfo, pinned?.mediaTrack)

            // If the rules pick the user's own video as focus, the whole update is dropped:
            // gridItems, focus and the UI keep their previous state.
            if (sortedFocused?.mediaTrack?.participantId == call.myParticipantId) {
                Log.wtf("check", "нельзя запинить собственное видео из-за ограничений sdk\n$currentStackTrace")
                return
            }

            // In focused or PIP mode the focused track leaves the grid. In OLD mode that one model
            // is removed, and for a screen capture every entry with the same track key is removed,
            // so the shared screen is not shown twice.
            if (sortedFocused != null && viewMode.isFocusedOrPip) {
                if (ParticipantPriorityRules.MODE == ParticipantPriorityRules.Mode.OLD)
                    items.remove(sortedFocused)

                if (sortedFocused.mediaTrack.type == VideoTrackType.SCREEN_CAPTURE)
                    items.removeAll { it.mediaTrack == sortedFocused.mediaTrack }
            }

            // The calculator gets the final grid order before the next size calculation reads it.
            mediaSizeCalculator.setOrder(pinned?.mediaTrack, items.map { it.mediaTrack }, orderInfo)

            diffCallback.setNew(items, pinned)
            // The diff is computed before gridItems is swapped. The count flag compares sizes,
            // e.g. 4 tiles before and 5 after gives true.
            val diff = DiffUtil.calculateDiff(diffCallback, true)
            gridItems = items

            // Focus is rebound even when the model is unchanged if diffCallback reports that the
            // focus or pin changed.
            setFocused(sortedFocused, diffCallback.isFocusPinChanged(sortedFocused))
            uiListener?.onGridItemsChanged(diff, oldItems.size != gridItems.size)
        }

        override val size: Int get() = gridItems.size
        // Looks up the full items map, not the grid, so tracks taken out of the grid, such as the
        // focused one, are still found.
        override fun get(key: ConversationVideoTrackParticipantKey) = items[key]
        override fun getByIndex(index: Int) = gridItems.getOrNull(index)

        // Inflated without attaching to the parent; also passed as the builder to
        // requirePinnedView for the speaker view.
        override fun newView(parent: ViewGroup, listener: MediaTrackViewHolder.Listener): MediaTrackViewHolder {
            val holder = MediaTrackViewHolder(
                avatars,
                ViewVideoSinkBinding.inflate(LayoutInflater.from(parent.context), parent, false),
                listener
            )
            Log.d(TAG, "#newView - ${holder.view.texture.objectSimpleIdentity}")
            Log.d(TAG, "#newView $holder")
            return holder
        }

        override fun bindView(holder: MediaTrackViewHolder, value: ParticipantMediaTrackModel, frame: ParticipantViewId.FrameType) {
            val viewId = ParticipantViewId(value.mediaTrack, frame)
            Log.d(TAG, "#bindView $viewId")

            // A holder reused for another track or frame is unbound first. Rebinding the same
            // viewId skips the unbind.
            if (holder.viewId != viewId)
                doUnbind(holder)

            viewHolders.add(holder)
            // The pinned flag compares track keys, while the focused flag compares whole models.
            holder.bind(call, value, viewId, viewOptions[viewId], value.mediaTrack == pinned?.mediaTrack, value == focused)

            invalidateVisibleParticipants()
        }

        private fun doUnbind(holder: MediaTrackViewHolder) {
            Log.d(TAG, "#doUnbind ${holder.viewId}")
            viewHolders.remove(holder)
            holder.unbind(call)
        }

        override fun unbindView(holder: MediaTrackViewHolder) {
            Log.d(TAG, "#unbindView ${holder.viewId}")
            doUnbind(holder)
            invalidateVisibleParticipants()
        }

        // The set is copied and cleared before unbinding, because doUnbind removes from that same
        // set.
        override fun removeAll() {
            Log.d(TAG, "#removeAll")
            val holders = viewHolders.toList()
            viewHolders.clear()
            holders.forEach(::doUnbind)

            invalidateVisibleParticipants()
        }

        override fun onViewAttached(holder: MediaTrackViewHolder, attached: Boolean) {
            holder.onViewAttached(call, attached)
            invalidateVisibleParticipants()
        }
    }

    /**
     * Turns participant events into list refreshes and toasts; toasts are skipped when the UI
     * returns no ToastStackView.
     */
    private val inviteController = object { // todo тостам отдельно?..
        // The pending invite toast for this participant is replaced by the join notice.
        fun onJoined(participant: ParticipantState) {
            uiListener?.onInvitesChanged()
            uiListener?.requireToasts()?.also {
                dismissInviteToast(it, participant)
                showToast(it, R.string.videocall_join_notice, participant)
            }
        }

        fun onInvite(participant: ParticipantState) {
            uiListener?.onInvitesChanged()
            uiListener?.requireToasts()?.also {
                showToast(it, R.string.videocall_invited_notice, participant, true)
            }
        }

        fun onTimeout(participant: ParticipantState) {
            uiListener?.onInvitesChanged()
            uiListener?.requireToasts()?.also {
                dismissInviteToast(it, participant)
                showToast(it, R.string.videocall_unreachable_notice, participant)
            }
        }

        // The join toast is refreshed on every real change. A hand notice appears only for another
        // participant whose isHandUp becomes true, or is already true when there is no old state.
        fun onUpdated(old: ParticipantState?, state: ParticipantState) {
            if (old == state)
                return

            val toasts = uiListener?.requireToasts() ?: return
            updateToast(toasts, R.string.videocall_join_notice, state)

            if (old != null && old.isHandUp == state.isHandUp)
                return

            if (state.isHandUp && state.id != call.myParticipantId)
                showToast(toasts, R.string.videocall_hand_notice, state)
        }

        // Unlike the other handlers, this does not refresh the invite list.
        fun onRemoved(state: ParticipantState) {
            uiListener?.requireToasts()?.also {
                showToast(it, R.string.videocall_leave_notice, state)
            }
        }
    }

    /**
     * A null result from the calculator means nothing changed, so call.ui is left alone; otherwise
     * the list of pairs is logged and sent as the required tracks.
     */
    private val updateVisibleParticipantsTask = Runnable {
        val people = mediaSizeCalculator.calcRequiredMediaSize(viewOptions, viewHolders, focused?.mediaTrack, viewMode)
        if (people == null)
            Log.d(TAG, "#updateVisibleParticipantsTask no changes found")
        else {
            val info = "\n" + people.map { "${call.ui.trackId(it.first)} - ${it.second.size}" }.joinToString("\n")
            Log.d(TAG, "#updateVisibleParticipantsTask size: ${people.size}, $info")
            call.ui.setRequiredMediaTracks(people)
        }
    }

    private fun internalUpdateItems() {
        adapterDelegate.updateItems()
    }

    /**
     * All bind, unbind, option and mode changes share this one task instance, posted on uiHandler
     * through postDebounced with 300 ms.
     */
    fun invalidateVisibleParticipants() {
        uiHandler.postDebounced(updateVisibleParticipantsTask, 300)
    }

    /**
     * A null value releases the speaker holder and unbinds it. Otherwise the holder is obtained or
     * built with newView, its attached state is synced unless the presenter is the no-op one, and
     * it is bound with the SPEAKER frame.
     */
    private fun setFocused(value: ParticipantMediaTrackModel?, forceUpdate: Boolean) {
        if (value == focused && !forceUpdate)
            return

        focused = value

        if (value == null) {
            uiListener?.releasePinnedView()?.also {
                adapterDelegate.unbindView(it)
            }
        } else {
            uiListener?.requirePinnedView(adapterDelegate::newView)?.also {
                if (call.ui.presenter !is NoopVideoCallStateListener)
                    it.onViewAttached(call, viewMode.isFocusedOrPip)
                adapterDelegate.bindView(it, value, ParticipantViewId.FrameType.SPEAKER)
            }
        }
    }

    private val stateListener = object : VideoCall.StateListener {
        override fun onMyParticipantChanged() {
            uiListener?.onMyParticipantChanged()
        }

        // Full rebuild from call.participants.all with a reset diff baseline.
        override fun onAllParticipantsChanged() {
            if (uiListener == null)
                return

            val newItems = mutableMapOf<ConversationVideoTrackParticipantKey, ParticipantMediaTrackModel>()
            call.participants.all.forEach { buildMediaTracks(newItems, it.value) }

            adapterDelegate.invalidateAll()
            setItems(newItems)
        }

        // Merges one participant into items. Example: a participant sharing video and screen stops
        // sharing. newItems holds only VIDEO, toRemove starts with both keys, VIDEO is dropped
        // from it, and SCREEN_CAPTURE is deleted, so uiUpdated becomes true.
        override fun onParticipantChanged(old: ParticipantState?, state: ParticipantState?) {
            if (uiListener == null)
                return

            if (old == null && state == null)
                return

            if (state != null) {
                if (old == null)
                    Log.p(TAG, "#addItem ${state.name} hasVideo: ${state.hasVideo} hasScreenShare: ${state.hasScreenShare}")
                else
                    Log.p(TAG, "#updateItem ${state.name} hasVideo: ${state.hasVideo} hasScreenShare: ${state.hasScreenShare}")

                val newItems = mutableMapOf<ConversationVideoTrackParticipantKey, ParticipantMediaTrackModel>()
                var hasScreenShare = buildMediaTracks(newItems, state)

                val toUpdate = items.toMutableMap()
                val toRemove = toUpdate.keys.filter { it.participantId == state.id }.toMutableSet()

                var newPinned : ParticipantMediaTrackModel? = pinned
                var uiUpdated = false
                newItems.forEach { (key, item)->
                    toRemove.remove(key)

                    val prevItem = toUpdate.put(key, item)
                    // Only a changed state counts; the same state under an existing key does not
                    // trigger a refresh.
                    uiUpdated = uiUpdated || prevItem?.state != item.state

                    if (key == pinned?.mediaTrack)
                        newPinned = item
                }

                toRemove.forEach {
                    toUpdate.remove(it)
                    uiUpdated = true
                }

                // A pinned track with a fresh model is swapped in. The grid is refreshed here only
                // when setItems will not run below.
                if (newPinned != pinned) {
                    setPinned(newPinned, !uiUpdated)
                }

                if (uiUpdated)
                    setItems(toUpdate)

                if (old == null)
                    inviteController.onJoined(state)
                else
                    inviteController.onUpdated(old, state)

                // Switches to FOCUSED once when another participant starts sharing, unless the
                // view is already focused or in PIP.
                if (hasScreenShare
                    && (old == null || !old.hasScreenShare)
                    && state.id != call.myParticipantId
                    && !viewMode.isFocusedOrPip
                ) {
                    viewMode = ViewMode.FOCUSED
                }

            } else if (old != null) {
                Log.p(TAG, "#removeItem ${old.name} hasVideo: ${old.hasVideo} hasScreenShare: ${old.hasScreenShare}")
                // Removes every track of the leaving participant and unpins it if one of those
                // tracks was pinned, without a separate refresh.
                val oldItems = items
                    .filter { it.key.participantId == old.id }

                if (oldItems.isNotEmpty()) {
                    val toUpdate = items.toMutableMap()

                    oldItems.forEach { (key, _)->
                        toUpdate.remove(key)
                        if (pinned?.mediaTrack == key)
                            setPinned(null, false)
                    }

                    // The refresh and the leave toast happen only if some entry was actually
                    // removed.
                    if (toUpdate.size != items.size) {
                        setItems(toUpdate)
                        inviteController.onRemoved(old)
                    }
                }
            }
        }

        override fun onRemoveAllParticipants() {
            Log.d(TAG, "#onRemoveAllParticipants")
            setPinned(null, false)
            setItems(mapOf())
        }

        override fun onInvite(participant: ParticipantState, invitedTime: Long) {
            inviteController.onInvite(participant)
        }

        override fun onInviteTimeout(participant: ParticipantState) {
            inviteController.onTimeout(participant)
        }

        override fun onCallConnected() {
            uiListener?.onCallStateChanged()
            uiListener?.onLayoutChanged()
        }
        // Returns Unit when no UI is attached.
        override fun onCallDisconnected() = uiListener?.onCallStateChanged() ?: Unit

        override fun onCallEnded(throwable: Throwable?) = onCallEnd.onCallEnded(throwable)

        // The UI always gets the change. A toast is shown only when the actor is a known
        // participant other than the user: OFF to ON shows the start notice, ON to OFF the stop
        // notice, and TURNING_OFF to ON or TURNING_ON to OFF shows nothing.
        override fun onRecordStateChange(prevState: TransitiveBoolean, state: TransitiveBoolean, by: VksAccount?) {
            uiListener?.onRecordStateChange(prevState, state, by)

            val participant = by?.let { call.participants[it] }
            if (participant != null) {
                Log.d(TAG, "onRecordStateChange($prevState>$state, $by - ${participant.name})")
                val guiListener = uiListener ?: return
                val toastStack = guiListener.requireToasts() ?: return

                // Compares the account's vkId with the id of the user's own participant.
                if (by?.vkId != call.myParticipantId.id) {
                    val msg : Int? = if (prevState != TransitiveBoolean.TURNING_OFF && state == TransitiveBoolean.ON)
                        R.string.videocall_recording_notice
                    else if (prevState != TransitiveBoolean.TURNING_ON && state == TransitiveBoolean.OFF)
                        R.string.videocall_recording_stop_notice
                    else
                        null

                    if (msg != null)
                        showToast(toastStack, msg, participant)
                }
            }
        }
    }

    private var uiListener : Listener? = null

    /**
     * Every replacement of items also refreshes the grid.
     */
    private fun setItems(value: Map<ConversationVideoTrackParticipantKey, ParticipantMediaTrackModel>) {
        items = value
        internalUpdateItems()
    }

    /**
     * Always adds a VIDEO entry, even without video. SCREEN_CAPTURE is added only for another
     * participant's screen share, and the return value tells whether it was added. One builder
     * carrying the participant id serves both keys, and only the type changes.
     */
    private fun buildMediaTracks(addTo: MutableMap<ConversationVideoTrackParticipantKey, ParticipantMediaTrackModel>, state: ParticipantState) : Boolean {
        var hasScreenShare = false
        val key = ConversationVideoTrackParticipantKey.Builder()
            .setParticipantId(state.id)
        val videoKey = key.setType(VideoTrackType.VIDEO).build()!!
        addTo[videoKey] = ParticipantMediaTrackModel(videoKey, state)

        if (state.hasScreenShare && state.id != call.myParticipantId) {
            val screenKey = key.setType(VideoTrackType.SCREEN_CAPTURE).build()!!
            addTo[screenKey] = ParticipantMediaTrackModel(screenKey, state)
            hasScreenShare = true
        }

        return hasScreenShare
    }

    /**
     * uiListener is set before call.ui.attach, since the state listener drops participant events
     * while it is null. The builder returns null, so only an existing speaker holder is synced and
     * none is created.
     */
    fun attachView(listener: Listener) {
        SentryVkVideoCall.existingCall(call.parameters.callId)?.viewAttached()

        uiListener = listener
        adapterDelegate.invalidateAll()
        call.ui.attach(stateListener)

        listener.requirePinnedView { _, _ -> null }?.also {
            it.onViewAttached(call, viewMode.isFocusedOrPip)
        }

        invalidateVisibleParticipants()
    }

    /**
     * The state listener stays attached, but participant events are ignored until the next
     * attachView. An existing speaker holder is told it is detached.
     */
    fun releaseView() {
        SentryVkVideoCall.existingCall(call.parameters.callId)?.viewDetached()

        uiListener?.requirePinnedView { _, _ -> null }?.also {
            it.onViewAttached(call, false)
        }

        uiListener = null

        invalidateVisibleParticipants()
    }

    /**
     * Final teardown: after detaching, pinned and items are cleared by calling
     * onRemoveAllParticipants directly, then every holder is unbound.
     */
    fun release() {
        releaseView()
        call.ui.detach(stateListener)

        stateListener.onRemoveAllParticipants()
        adapterDelegate.removeAll()
    }

    /**
     * Each real change resyncs the speaker holder, rebuilds the grid because focused and PIP modes
     * remove the focused track, and requests new track sizes.
     */
    var viewMode = ViewMode.GRID
        set(value) {
            if (viewMode == value)
                return

            field = value
            uiListener?.requirePinnedView { _, _ -> null }?.also {
                it.onViewAttached(call, viewMode.isFocusedOrPip)
            }

            internalUpdateItems()
            uiListener?.onLayoutChanged()

            invalidateVisibleParticipants()
        }

    /**
     * Mode to restore after PIP; it is kept from the first enable, so repeated enables do not
     * overwrite it with PIP.
     */
    private var prePipMode : ViewMode? = null
    /**
     * Example: FOCUSED, then enable, gives PIP; disable returns to FOCUSED. Disable outside PIP
     * does nothing, and a missing saved mode falls back to GRID.
     */
    fun changePipMode(enabled: Boolean) {
        if (enabled) {
            if (prePipMode == null)
                prePipMode = viewMode
            viewMode = ViewMode.PIP
        } else if (viewMode == ViewMode.PIP) {
            viewMode = prePipMode ?: ViewMode.GRID
            prePipMode = null
        }
    }

    fun getItemViewOptions(viewId: ParticipantViewId): ViewOptions? {
        return viewOptions[viewId]
    }

    /**
     * Empty options delete the entry. Matching holders get the options at once, with a flag
     * telling whether the view is the focused track in the SPEAKER frame.
     */
    private fun setItemViewOptions(viewId: ParticipantViewId, options: ViewOptions?) {
        if (options == null || options.isEmpty)
            viewOptions.remove(viewId)
        else
            viewOptions[viewId] = options

        viewHolders.forEach {
            if (it.viewId == viewId)
                it.applyViewOptions(options,
                    viewId.trackId == focused?.mediaTrack && viewId.frame == ParticipantViewId.FrameType.SPEAKER)
        }

        invalidateVisibleParticipants()
    }

    fun setItemScale(viewId: ParticipantViewId, scale: RendererCommon.ScalingType?) {
        setItemViewOptions(viewId, ViewOptions(scale, viewOptions[viewId]?.hideName))
    }

    /**
     * show is inverted into hideName: true gives false, and null clears it. If scale is null too,
     * the entry is removed.
     */
    fun setItemShowName(viewId: ParticipantViewId, show: Boolean?) {
        setItemViewOptions(viewId, ViewOptions(viewOptions[viewId]?.scale,  show?.let { !it }))
    }

    /**
     * Options left null keep the holder's defaults.
     */
    data class ViewOptions(val scale: RendererCommon.ScalingType? = null, val hideName: Boolean? = null) {
        val isEmpty get() = scale == null && hideName == null
    }
}
