/*
 * Declares call-history operations and call notifications; getCallRecordLink reports back through
 * a callback that receives the message ref plus a nullable link and a nullable error string.
 */
package ellevio.messenger

interface Calling {

    fun resetMissedCallsCount(upTo: MsgRef)

    fun clearCallsHistory()

    fun removeCallsHistoryMessage(sid: MsgRef)

    fun notifyCallStarted(contextId: ContextId, commId: XCommId)

    fun notifyCallAnswered(contextId: ContextId, commId: XCommId)

    fun getCallRecordLink(msgSid: MsgRef, callback: (sid: MsgRef, link: String?, error: String?) -> Unit)

}
