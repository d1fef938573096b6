/*
 * Shows one emoji group in a grid. The group name comes from the arguments. onViewCreated builds
 * an EmojiAdapter over a mutable copy of pageEmojis and sends item clicks to the page itself.
 * Subclasses override pageEmojis to change the source and may refill the adapter later through the
 * protected field.
 */
package com.rockerhieu.emojicon.picker

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.EmojiconItemBinding
import com.rockerhieu.emojicon.Emoji
import com.rockerhieu.emojicon.EmojiBuilder

/**
 * A page showing one emoji group in a grid.
 */
open class EmojiStaticPage : EmojiPage() {

    /**
     * ARG_GROUP must hold an EmojiGroups name. A missing one fails the !!, and an unknown one
     * makes valueOf throw.
     */
    protected open val pageEmojis: List<Emoji>
        get() = EmojiBuilder.EmojiGroups.valueOf(requireArguments().getString(ARG_GROUP)!!).emojis

    /**
     * Null until onViewCreated runs.
     */
    protected var adapter: EmojiAdapter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val grid = view.findViewById<GridView>(R.id.grid_view)
        // A mutable copy, so that ArrayAdapter's clear and addAll can change it later.
        adapter = EmojiAdapter(pageEmojis.toMutableList())
        grid.adapter = adapter
        grid.onItemClickListener = this
    }

    /**
     * getView is overridden, so the resource id 0 given to ArrayAdapter is not used to inflate
     * these cells.
     */
    inner class EmojiAdapter(emojis: MutableList<Emoji>) : ArrayAdapter<Emoji>(requireContext(), 0, emojis) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled cell is rebound rather than inflated again.
            val binding = convertView?.let { EmojiconItemBinding.bind(it) }
                ?: EmojiconItemBinding.inflate(layoutInflater, parent, false)
            val emoji = getItem(position)!!.emoji
            binding.root.text = emoji
            // Selected only when the provider answers true. With no provider, nothing is marked.
            binding.root.isSelected = highlightProvider?.isHighlight(emoji) == true
            return binding.root
        }
    }

    companion object {
        const val ARG_GROUP = "group"

        fun newInstance(group: EmojiBuilder.EmojiGroups, recent: RecentManager?, highlightProvider: HighlightProvider?): EmojiStaticPage =
            EmojiStaticPage().also {
                // Only the group name goes into the arguments. recent and highlightProvider are
                // set on the instance.
                it.arguments = Bundle().apply { putString(ARG_GROUP, group.name) }
                it.recent = recent
                it.highlightProvider = highlightProvider
            }
    }
}
