package ellevio.api

import ellevio.http.QueueEndpoint

/**
 * Matches only WebChatTakeover endpoints whose chat id equals this one; other endpoint types never
 * match.
 */
internal class TakeoverChatFilter(
        private val chatId: String) : Function1<QueueEndpoint, Boolean> {
    override fun invoke(it: QueueEndpoint) =
            it is CommandsApi.WebChatTakeover &&
            it.chatId == chatId
}
