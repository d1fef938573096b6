/*
 * Runs on the UI thread after a background search and applies a CallsHistoryFilter to the current
 * calls list. It does so only if the query and period still match the fragment's current ones, so
 * stale results are dropped.
 */
package com.pelmebex.talker.main.master.calls

import ellevio.messenger.CallsHistoryFilter

internal class CallListSearchApplier(
        private val query: String,
        private val fragment: CallListFragment,
        private val period: CallsHistoryFilter.Period?,
        private val numbers: Set<String>

) : (CallListFragment) -> Unit {
    override fun invoke(it: CallListFragment) {
        // A null currentSearchQuery counts as empty, so a search for "" still applies when no
        // query is stored.
        if (query == (fragment.currentSearchQuery ?: "") && period == fragment.currentSearchPeriod) {
            val handler = fragment.getCurrentCallsList()
            handler.applySearch(CallsHistoryFilter(handler.type, query, numbers, period))
        }
    }
}
