package com.pelmebex.talker.main

/** A contract for an activity that displays a single chat view, opened from a bubble */
interface BubbleActivity {
    /**
     * Asks the activity to dismiss itself; BubbleChatActivity does this through a service dialog.
     */
    fun enforceDismiss()
}
