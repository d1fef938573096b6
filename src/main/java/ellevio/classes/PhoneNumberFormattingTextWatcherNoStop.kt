/*
 * Phone-number formatting watcher that forwards edits to the platform watcher only when they touch
 * characters other than dialable ones and the '-', ' ', '(' and ')' marks; afterTextChanged is
 * inherited unchanged.
 */
package ellevio.classes

import android.telephony.PhoneNumberFormattingTextWatcher
import android.telephony.PhoneNumberUtils

class PhoneNumberFormattingTextWatcherNoStop: PhoneNumberFormattingTextWatcher() {
    /**
     * Here the checked range is the text about to be replaced, so a pure insertion (count 0) is
     * never forwarded.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // Forward only when the changed range holds a character that is neither dialable nor '-', ' ', '(' or ')'
        val hasSeparator = s.subSequence(start, start + count).any {
            it != '-' && it != ' ' && !PhoneNumberUtils.isNonSeparator(it) && it != '(' && it != ')'
        }
        if (hasSeparator) {
            super.beforeTextChanged(s, start, count, after)
        }
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Here the range is the newly inserted text. Typing "5" or deleting a "-" is not
        // forwarded, while typing "a" is.
        val hasSeparator = s.subSequence(start, start + count).any {
            it != '-' && it != ' ' && !PhoneNumberUtils.isNonSeparator(it) && it != '(' && it != ')'
        }
        if (hasSeparator) {
            super.onTextChanged(s, start, before, count)
        }
    }
}
