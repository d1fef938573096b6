/*
 * Hands the chat id and a possibly null sid to the caller on the UI thread.
 */
package ellevio.db

internal class GetLargestCallback(
    private val callback: (String, Long?) -> Unit,
    private val chatId: String,
    private val sid: Long?
) : () -> Unit {
    override fun invoke() {
        callback(chatId, sid)
    }
}
