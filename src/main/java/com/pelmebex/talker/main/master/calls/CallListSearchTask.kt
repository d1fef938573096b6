/*
 * Background half of a call search: collects numbers from the aggregated book for the query text,
 * then hands them to CallListSearchApplier on the UI thread.
 */
package com.pelmebex.talker.main.master.calls

import ellevio.messenger.CallsHistoryFilter
import ellevio.utils.AnkoAsyncContext
import ellevio.utils.uiThread

internal class CallListSearchTask(
        private val fragment: CallListFragment,
        private val query: String,
        private val period: CallsHistoryFilter.Period?) : (AnkoAsyncContext<CallListFragment>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<CallListFragment>) {
        // Numbers that literally contain the query are excluded; for query "55", a returned number
        // 5551234 is dropped.
        val numbers = fragment.aggregatedBook.findNumbersByText(query).filter { !it.contains(query) }.toSet()
        asyncContext.uiThread(CallListSearchApplier(query, fragment, period, numbers))
    }
}
