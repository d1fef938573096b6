/*
 * A clickable mention of an account that opens the user's own profile settings or, for any other
 * account, a contact details dialog. Repeated clicks are debounced with a per-span timestamp.
 */
package ellevio.ui.elements.spans

import android.os.SystemClock
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.pelmebex.talker.main.DetailsDialogActivity
import com.pelmebex.talker.main.DialogItem
import com.pelmebex.talker.main.details.contact.RosterContactViewFragment
import com.pelmebex.talker.settings.SettingsActivity
import com.pelmebex.talker.settings.SettingsPageName
import ellevio.api.myAccount
import ellevio.utils.ONCE_CLICK_SHORT_TIMEOUT
import ellevio.utils.getFragmentActivity

class MentionSpan(
    val account: String,
    val name: String
) : ClickableSpan() {
    val length = name.length
    private var lastClick: Long

    init {
        // Starting at creation time means clicks within the timeout right after the span is built
        // are ignored too.
        lastClick = SystemClock.elapsedRealtime()
    }

    override fun onClick(widget: View) {
        SystemClock.elapsedRealtime().let { clickTime ->
            if (clickTime - lastClick <= ONCE_CLICK_SHORT_TIMEOUT) {
                // do nothing
            } else {
                lastClick = clickTime
                // The user's own account goes to the profile page of settings instead of a contact
                // card.
                if (account == myAccount) {
                    widget.context.getFragmentActivity()?.let { activity ->
                        SettingsActivity.show(activity, SettingsPageName.PROFILE)
                    }
                } else {
                    val arguments = RosterContactViewFragment.newBundle(account, null)
                    DetailsDialogActivity.show(widget, DialogItem.ROSTER_CONTACT, arguments)
                }
            }
        }
    }

    /**
     * Does not call super, so ClickableSpan's default link colour and underline are not applied,
     * only this fixed opaque colour.
     */
    override fun updateDrawState(ds: TextPaint) = ds.run { color = 0xff008fff.toInt() }
}
