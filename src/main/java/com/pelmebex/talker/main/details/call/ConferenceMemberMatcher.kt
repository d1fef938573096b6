package com.pelmebex.talker.main.details.call

import ellevio.messenger.CallMessage

/** Поиск участника конференции по abonentId при смене статуса. */
internal class ConferenceMemberMatcher(
    private val lookingFor: Long,
) : (CallMessage.ConferenceMember) -> Boolean {

    /**
     * A member whose abonentId is null never matches.
     */
    override fun invoke(member: CallMessage.ConferenceMember): Boolean =
        member.abonentId?.let { abonentId -> abonentId == lookingFor } == true
}
