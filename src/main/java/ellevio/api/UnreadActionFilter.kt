/*
 * Predicate for queued actions that change read state, remove messages or history, or alter chat
 * membership, mute, avatar, topic or creation. Any other action type yields false.
 */
package ellevio.api

import ellevio.http.QueueEndpoint

internal object UnreadActionFilter : (QueueEndpoint) -> Boolean {

    /**
     * A new action type counts toward pending unread actions only after it is listed here, because
     * the else branch returns false.
     */
    override fun invoke(action: QueueEndpoint) = when (action) {
        is ActionsApi.MessageRead,
        is ActionsApi.MessagesRemove,
        is ActionsApi.MessageRemoveByType,
        is ActionsApi.MessageRemoveAllByType,
        is ActionsApi.ChatMute,
        is ActionsApi.ChatJoin,
        is ActionsApi.ChatLeave,
        is ActionsApi.ChatEnter,
        is ActionsApi.ChatKick,
        is ActionsApi.ChatInvite,
        is ActionsApi.ChannelLeave,
        is ActionsApi.RemoveChatsHistory,
        is ActionsApi.ChatRemove,
        is ActionsApi.ChatSetAvatar,
        is ActionsApi.ChatRemoveAvatar,
        is ActionsApi.ChatSetTopic,
        is ActionsApi.ChatCreate, -> true
        else -> false
    }
}
