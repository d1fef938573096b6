/*
 * Contract for attachment picking: an optional pick listener plus a support check for each
 * MsgKind.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.MsgKind

interface PickAttachmentDelegate {

    val onPicked: AttachmentPickListener?

    fun supportsMsgKind(kind: MsgKind): Boolean

}
