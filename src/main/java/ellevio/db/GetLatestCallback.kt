package ellevio.db

import ellevio.messenger.Message

/**
 * Passes the latest messages back with Long.MAX_VALUE as the anchor, as for a zero limit.
 */
internal class GetLatestCallback(
    private val callback: (Long, Int, List<Message>) -> Unit,
    private val limit: Int,
    private val messages: List<Message>
) : () -> Unit {
    override fun invoke() {
        callback(Long.MAX_VALUE, limit, messages)
    }
}
