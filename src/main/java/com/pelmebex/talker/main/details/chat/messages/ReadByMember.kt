/*
 * Immutable value pairing a member's account with a name and avatar URI.
 */
package com.pelmebex.talker.main.details.chat.messages

import ellevio.messenger.FullName

data class ReadByMember(
    val account: String,
    val name: FullName,
    val avatarUri: String,
)
