/*
 * Orders conference member descriptions by name, passing the first-name ordering flag into the
 * name comparison.
 */
package com.pelmebex.talker.main.details.call

import ellevio.messenger.CallMessage

internal class MemberNameComparator(
    private val sortByFirstName: Boolean,
    ) : Comparator<CallMessage.ConferenceMemberDescription> {
    override fun compare(o1: CallMessage.ConferenceMemberDescription, o2: CallMessage.ConferenceMemberDescription): Int =
        o1.name.compareTo(o2.name, sortByFirstName)
}
