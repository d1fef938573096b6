package com.pelmebex.talker.main.details.videocalls

/**
 * Only two values exist, so an exhaustive when needs no else branch.
 */
enum class ViewMode {
    GRID,
    FOCUSED,
}
