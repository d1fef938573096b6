package com.pelmebex.talker.main.details.videocalls

/**
 * Grid, focused, or picture-in-picture, where the focused track fills the small window.
 */
enum class ViewMode {
    GRID,
    FOCUSED,
    PIP;

    val isFocusedOrPip: Boolean get() = this == FOCUSED || this == PIP
}
