/*
 * Contract for fetching one chat thread by id through a callback.
 */
package ellevio.mango.Threads

interface Threads {
    fun getThread(chatId: String, callback: Endpoints.GetThreadCallback)
}
