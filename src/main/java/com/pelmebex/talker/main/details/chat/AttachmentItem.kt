/*
 * Holds one chosen attachment: its message kind, file name and content URI.
 */
package com.pelmebex.talker.main.details.chat

import android.net.Uri
import ellevio.messenger.MsgKind

data class AttachmentItem(
    val kind: MsgKind,
    val filename: String,
    val uri: Uri,
)
