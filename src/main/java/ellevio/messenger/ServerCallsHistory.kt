/*
 * Declares call-history fetches: a page before a message id, answered through Listener with the
 * same requestId that abortRequest takes, and a lookup by a list of sids.
 */
package ellevio.messenger

interface ServerCallsHistory {
    fun requestBeforeId(requestId: Int, beforeId: MsgId, limit: Int, filter: CallsHistoryFilter, callback: Listener)

    interface Listener {
        fun success(requestId: Int, calls: List<Message>, theOldest: Boolean)
        fun fail(requestId: Int)
    }

    fun requestBySid(sids: List<MsgId>, callback: ((List<MsgId>, List<Message>?, Throwable?)->Unit))

    fun abortRequest(requestId: Int)
}
