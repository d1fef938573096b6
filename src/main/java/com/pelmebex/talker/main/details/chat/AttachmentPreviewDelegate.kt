/*
 * Links an attachment preview to its host fragment, its picker callbacks and change notifications.
 */
package com.pelmebex.talker.main.details.chat

import androidx.fragment.app.Fragment

interface AttachmentPreviewDelegate {
    fun onAttachmentsChanged()

    val onPicked: AttachmentPickListener?

    val fragment: Fragment
}
