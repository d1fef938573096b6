/*
 * Clickable span for an account mention: it draws the text in a fixed blue and, on tap, opens the
 * roster contact dialog for that account unless it is the user's own account, dropping taps that
 * come too soon after the previous one.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.os.SystemClock.elapsedRealtime
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.pelmebex.talker.main.DetailsDialogActivity
import com.pelmebex.talker.main.DialogItem
import com.pelmebex.talker.main.details.contact.RosterContactViewFragment
import ellevio.api.myAccount
import ellevio.utils.ONCE_CLICK_SHORT_TIMEOUT

class MentionSpan(val account: String, val name: String) : ClickableSpan() {
    val length = name.length

    override fun onClick(widget: View) {
        // The timestamp is updated before the own-account check, so tapping your own mention also
        // restarts the wait.
        if (elapsedRealtime() - lastClick > ONCE_CLICK_SHORT_TIMEOUT) {
            lastClick = elapsedRealtime()
            val me = myAccount
            when {
                account == me -> return
                else -> DetailsDialogActivity.show(widget, DialogItem.ROSTER_CONTACT, RosterContactViewFragment.newBundle(account, null))
            }
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        // Super is not called, so ClickableSpan's default link colour and underline are not
        // applied; only this colour is set.
        ds.color = 0xFF008FFF.toInt()
    }

    /**
     * Starts at creation time, so a tap within ONCE_CLICK_SHORT_TIMEOUT of creating the span is
     * ignored.
     */
    private var lastClick = elapsedRealtime()
}
