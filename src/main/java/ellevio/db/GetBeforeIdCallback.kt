/*
 * Passes a finished before-anchor query back to the caller on the UI handler, with all values
 * unchanged.
 */
package ellevio.db

import ellevio.messenger.Message

internal class GetBeforeIdCallback(
    private val callback: (Long, Int, List<Message>) -> Unit,
    private val anchorSid: Long,
    private val limit: Int,
    private val messages: List<Message>
) : () -> Unit {
    override fun invoke() {
        callback(anchorSid, limit, messages)
    }
}
