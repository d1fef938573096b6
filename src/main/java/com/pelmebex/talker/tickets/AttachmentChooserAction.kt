/*
 * Adapts the fragment's attachment chooser into a plain no-argument callback.
 */
package com.pelmebex.talker.tickets

internal class AttachmentChooserAction(private val fragment: SupportTicketChatFragment) : () -> Unit {

    override fun invoke() {
        fragment.showAttachmentChooser()
    }
}
