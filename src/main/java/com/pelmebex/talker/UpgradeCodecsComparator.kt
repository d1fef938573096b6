/*
 * Comparator that sorts SIP codecs by a fixed priority table.
 */
package com.pelmebex.talker

import com.pelmebex.sip.ICallManager
import java.util.Comparator

// Orders codecs by descending priority; codec ids 3 and 1 rank above all others.
class UpgradeCodecsComparator<T> : Comparator<T> {

    override fun compare(firstCodec: T, secondCodec: T): Int {
        // Elements must be ICallManager.SipCodec or the cast throws. Priority here comes from the
        // second argument, which makes the order descending.
        val id1 = (secondCodec as ICallManager.SipCodec).id
        val priority1 = when (id1) {
            1 -> 1

            3 -> 3

            else -> 0
        }

        val id2 = (firstCodec as ICallManager.SipCodec).id
        val priority2 = when (id2) {
            1 -> 1

            3 -> 3

            else -> 0
        }

        // For a first id of 3 and a second id of 1, 1.compareTo(3) is negative, so 3 sorts first.
        // All other ids tie at 0.
        return priority1.compareTo(priority2)
    }
}
