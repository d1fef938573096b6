/*
 * Shows the grid of recent emoji. Until updateRecent is called, the list comes from the given
 * RecentManager, or else from one read out of preferences. updateRecent replaces the adapter's
 * contents in place.
 */
package com.rockerhieu.emojicon.picker

import android.os.Bundle
import com.rockerhieu.emojicon.Emoji
import ellevio.config.SharedPreferenceNames

/**
 * The page of recently used emoji: at first those stored under its preference name, then the list
 * handed to [updateRecent].
 */
class EmojiRecentPage : EmojiStaticPage() {

    /**
     * Without a RecentManager, each read builds a new RecentsManagerImpl with Int.MAX_VALUE as its
     * size, so nothing is trimmed. ARG_PREFERENCE must name a SharedPreferenceNames value, or
     * valueOf throws.
     */
    override val pageEmojis: List<Emoji>
        get() = (recent ?: RecentsManagerImpl(requireContext(),
            SharedPreferenceNames.valueOf(requireArguments().getString(ARG_PREFERENCE)!!), Int.MAX_VALUE)).emojis

    fun updateRecent(emojis: List<Emoji>) {
        // Before onViewCreated the adapter is null, and the call does nothing.
        adapter?.run {
            // Turned off while clearing and adding, so the grid is notified once, at the end.
            setNotifyOnChange(false)
            clear()
            addAll(emojis)
            notifyDataSetChanged()
        }
    }

    companion object {
        const val ARG_PREFERENCE = "preference"

        fun newInstance(preferenceName: SharedPreferenceNames, recent: RecentManager?, highlightProvider: HighlightProvider?): EmojiRecentPage =
            EmojiRecentPage().also {
                // Only the preference name goes into the arguments. recent and highlightProvider
                // are set on the instance.
                it.arguments = Bundle().apply { putString(ARG_PREFERENCE, preferenceName.name) }
                it.recent = recent
                it.highlightProvider = highlightProvider
            }
    }
}
