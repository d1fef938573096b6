/*
 * Shows the chosen call-history period as a badge that is hidden whenever no period is set;
 * clearButton is public so the host can attach its own handling.
 */
package com.pelmebex.talker.main.master.calls

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.view.isVisible

import com.pelmebex.talker.R

import ellevio.messenger.CallsHistoryFilter

class SearchPeriodBadge(private val root: ViewGroup) {

    private val periodValue: TextView = root.findViewById(R.id.periodValue)
    val clearButton: View = root.findViewById(R.id.clearButton)

    var period: CallsHistoryFilter.Period? = null

    fun set(period: CallsHistoryFilter.Period?) {
        this.period = period
        root.isVisible = period != null
        periodValue.text = period?.asText(root.context)
    }

    /**
     * Re-renders the stored period, recomputing its text through asText with the current context.
     */
    fun refresh() = set(period)
}
