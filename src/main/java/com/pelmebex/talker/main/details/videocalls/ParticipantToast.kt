/*
 * Holds one call participant event for a toast.
 */
package com.pelmebex.talker.main.details.videocalls

import ellevio.mango.vkcalls.VksAccount
import ellevio.messenger.FullName

class ParticipantToast(
    val eventResId: Int,
    val account: VksAccount,
    val name: FullName,
    val avatarUri: String?
) {
    /**
     * -1 means no avatar bound.
     */
    var avatarBinding: Long = -1
}
