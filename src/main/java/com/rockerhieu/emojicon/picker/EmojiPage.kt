/*
 * Base fragment for emoji grid pages: it inflates the grid layout and resolves a click listener
 * from the host when attached. On an item click it passes the Emoji to that listener and then
 * records it in the recent manager. Subclasses supply highlightProvider and recent through their
 * protected setters.
 */
package com.rockerhieu.emojicon.picker

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.fragment.app.Fragment
import com.pelmebex.talker.R
import com.rockerhieu.emojicon.Emoji

abstract class EmojiPage : Fragment(), AdapterView.OnItemClickListener {
    private var onEmojiconClickedListener: OnEmojiconClickedListener? = null
    var highlightProvider: HighlightProvider? = null
        protected set
    var recent: RecentManager? = null
        protected set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.emojicon_grid, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Unlike the picker's backspace listener, a missing host listener throws, so the activity
        // or parent fragment must implement it.
        onEmojiconClickedListener = if (activity is OnEmojiconClickedListener) {
            activity as OnEmojiconClickedListener
        } else if (parentFragment is OnEmojiconClickedListener) {
            parentFragment as OnEmojiconClickedListener
        } else {
            throw IllegalArgumentException(
                context.toString() + " must implement interface " + OnEmojiconClickedListener::class.java.simpleName
            )
        }
    }

    override fun onDetach() {
        onEmojiconClickedListener = null
        super.onDetach()
    }

    /**
     * Items that are not Emoji are ignored.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        (parent.getItemAtPosition(position) as? Emoji)?.let { onEmojiClicked(it) }
    }

    private fun onEmojiClicked(emojicon: Emoji) {
        // The listener is notified before the pick is recorded; without a recent manager nothing
        // is recorded.
        onEmojiconClickedListener?.onEmojiconClicked(emojicon)
        recent?.addRecent(emojicon)
    }

    interface OnEmojiconClickedListener {
        fun onEmojiconClicked(emoji: Emoji)
    }


}
