@file:JvmName("CallListFragmentKt")

package com.pelmebex.talker.main.master.calls

import android.content.Context
import com.pelmebex.talker.R
import ellevio.messenger.CallsHistoryFilter
import ellevio.singletons.Clock

/**
 * The period last picked in the call list; null until one is picked.
 */
internal var callListTimeFilter: CallsHistoryFilter.Period? = null

internal fun CallsHistoryFilter.Period.asText(context: Context) : String {
    val fromStr = Clock.formatDate(from)
    val toStr = Clock.formatDate(to)
    // Both ends format to the same day, so one date is shown instead of a range.
    return if (fromStr == toStr)
        toStr else {
        context.getString(R.string.recent_calls_period_fmt, fromStr, toStr)
    }
}
