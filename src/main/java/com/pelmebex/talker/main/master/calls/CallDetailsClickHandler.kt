/*
 * Opens details for a tapped call through the host activity's CallListFragment.Delegate; a null
 * call or a host that is not a Delegate does nothing.
 */
package com.pelmebex.talker.main.master.calls

import ellevio.db2.calls.CallItemImpl
import ellevio.messenger.CallMessage

internal class CallDetailsClickHandler constructor(private val fragment: CallListFragment) : (CallMessage?) -> Unit {
    override fun invoke(call: CallMessage?) {
        if (call != null)
            fragment.activity.let { a -> (a as? CallListFragment.Delegate) }?.showCallDetails(CallItemImpl(call))
    }
}
