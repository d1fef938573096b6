/*
 * Holds the criteria for a calls-history list: list type, search text, a set of numbers and an
 * optional message-ref range. Both empty() and EMPTY_ANY give a filter with no query, numbers or
 * period.
 */
package ellevio.messenger

import java.io.Serializable

data class CallsHistoryFilter(
    val type: CallListType,
    val query: String,
    val numbers: Set<String>,
    val period: Period?
) {
    data class Period(val from: MsgRef, val to: MsgRef): Serializable

    companion object {
        fun empty(of: CallListType) =
            CallsHistoryFilter(of, "", emptySet(), null)

        val EMPTY_ANY = CallsHistoryFilter(CallListType.ANY, "", emptySet(), null)
    }

}
