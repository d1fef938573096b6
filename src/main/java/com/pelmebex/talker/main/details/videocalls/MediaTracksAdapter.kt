/*
 * Feeds participant video tiles to a RecyclerView by forwarding each list operation to a Delegate
 * that owns the items and the view lifecycle. The adapter holds no item data itself. Item count,
 * lookup by position, view creation, binding, unbinding and attach state all go through the
 * delegate. The shared listener is handed to each new holder. Until a delegate is set, the list
 * reports zero items.
 */
package com.pelmebex.talker.main.details.videocalls

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.ok.android.externcalls.sdk.layout.ConversationVideoTrackParticipantKey
import ellevio.singletons.Log
import ellevio.utils.getNameTag
import ellevio.utils.getObjectSimpleIdentity

class MediaTracksAdapter(
    val listener: MediaTrackViewHolder.Listener,
) : RecyclerView.Adapter<MediaTrackViewHolder>() {

    /**
     * Must be set before the RecyclerView needs views: the count, bind and attach paths tolerate
     * null, but view creation does not.
     */
    var delegate: Delegate? = null

    interface Delegate {
        val size: Int

        fun updateItems()

        fun get(key: ConversationVideoTrackParticipantKey): ParticipantMediaTrackModel?

        fun getByIndex(index: Int): ParticipantMediaTrackModel?

        fun newView(parent: ViewGroup, listener: MediaTrackViewHolder.Listener): MediaTrackViewHolder

        fun bindView(holder: MediaTrackViewHolder, value: ParticipantMediaTrackModel, frame: ParticipantViewId.FrameType)

        fun invalidateAll()

        fun unbindView(holder: MediaTrackViewHolder)

        fun onViewAttached(holder: MediaTrackViewHolder, attached: Boolean)

        fun removeAll()
    }

    companion object {
        private val TAG = this::class.getNameTag()
    }

    override fun getItemCount(): Int = delegate?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaTrackViewHolder {
        // Relies on getItemCount returning 0 while no delegate is set, because the non-null
        // assertion throws otherwise.
        val d = delegate!!
        val holder = d.newView(parent, listener)
        Log.d(TAG, "#onCreateViewHolder - ${holder.view.texture.getObjectSimpleIdentity()}")
        return holder
    }

    override fun onBindViewHolder(holder: MediaTrackViewHolder, position: Int) {
        val d = delegate ?: return
        val key = d.getByIndex(position)
        Log.d(TAG, "#onBindViewHolder - ${holder.view.texture.getObjectSimpleIdentity()} - ${key?.mediaTrack}")
        // A position the delegate cannot resolve unbinds the holder rather than leaving it bound
        // to whatever a recycled holder showed before.
        if (key != null) {
            d.bindView(holder, key, ParticipantViewId.FrameType.LIST)
        } else {
            d.unbindView(holder)
        }
    }

    override fun onViewAttachedToWindow(holder: MediaTrackViewHolder) {
        Log.d(TAG, "#onViewAttachedToWindow - ${holder.view.texture.getObjectSimpleIdentity()} - ${holder.data?.mediaTrack}")
        // Attach and detach share one delegate call and are told apart only by the flag.
        delegate?.onViewAttached(holder, true)
    }

    override fun onViewDetachedFromWindow(holder: MediaTrackViewHolder) {
        Log.d(TAG, "#onViewDetachedFromWindow - ${holder.view.texture.getObjectSimpleIdentity()} - ${holder.data?.mediaTrack}")
        delegate?.onViewAttached(holder, false)
    }
}
