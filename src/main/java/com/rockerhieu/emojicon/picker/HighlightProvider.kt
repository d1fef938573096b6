package com.rockerhieu.emojicon.picker

/**
 * Tells the pages which emoji to mark, such as the reactions already chosen.
 */
interface HighlightProvider {
    fun isHighlight(emoji: String): Boolean
}
