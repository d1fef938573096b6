/*
 * Compares two successive snapshots of the participant track list for DiffUtil, treating items
 * with the same track key as the same item. It also forces a rebind of tiles whose pinned status
 * changed. Each setNew call shifts the current snapshot and pin into the old slots, so it must run
 * exactly once per update before the diff is computed. reset clears both snapshots.
 */
package com.pelmebex.talker.main.details.videocalls

import androidx.recyclerview.widget.DiffUtil

class MediaTracksDiffCallback : DiffUtil.Callback() {

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = old[oldItemPosition].mediaTrack == new[newItemPosition].mediaTrack

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        if (oldPinned != newPinned) {
            new[newItemPosition].let {
                // When the pin moved, the new item that was or now is pinned reports changed
                // contents even if its model is equal; for example, moving the pin from track A to
                // track B marks both A and B as changed.
                if ((oldPinned != null && it.mediaTrack == oldPinned?.mediaTrack) || (newPinned != null && it.mediaTrack == newPinned?.mediaTrack))
                    false
                else
                    old[oldItemPosition] == it
            }
        } else {
            old[oldItemPosition] == new[newItemPosition]
        }

    private var old: List<ParticipantMediaTrackModel> = emptyList()
    private var new: List<ParticipantMediaTrackModel> = emptyList()
    private var oldPinned: ParticipantMediaTrackModel? = null
    private var newPinned: ParticipantMediaTrackModel? = null

    fun setNew(items: List<ParticipantMediaTrackModel>, pinned: ParticipantMediaTrackModel?) {
        old = new
        new = items
        oldPinned = newPinned
        newPinned = pinned
    }

    fun reset() {
        old = emptyList()
        new = emptyList()
        oldPinned = null
        newPinned = null
    }

    override fun getOldListSize(): Int = old.size

    override fun getNewListSize(): Int = new.size

    /**
     * True only when the pin changed and the focused track is either the previously pinned one or
     * the newly pinned one.
     */
    fun isFocusPinChanged(focused: ParticipantMediaTrackModel?): Boolean =
        oldPinned != newPinned && ((oldPinned != null && focused?.mediaTrack == oldPinned?.mediaTrack) || (newPinned != null && focused?.mediaTrack == newPinned?.mediaTrack))
}
