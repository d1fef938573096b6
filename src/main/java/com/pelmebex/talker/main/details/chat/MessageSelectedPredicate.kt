/*
 * Matches a selection tag that has the same non-null msgId or the same non-null localId; null ids
 * never match.
 */
package com.pelmebex.talker.main.details.chat

internal class MessageSelectedPredicate(
    private val msgId: Long?,
    private val localId: String?
) :
    (MessagesAdapter.SelectedMessageTag) -> Boolean {
    override fun invoke(it: MessagesAdapter.SelectedMessageTag): Boolean =
        (msgId != null && msgId == it.msgId) || (localId != null && localId == it.localId)
}
