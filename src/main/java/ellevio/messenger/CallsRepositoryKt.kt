/*
 * Helpers for call lists kept newest-first by sid: a comparator that produces that order, and
 * range helpers that take the newest sid from the head and the oldest from the tail.
 */
@file:JvmName("CallsRepositoryKt")

package ellevio.messenger

/**
 * With sids 5 and 9, 9 sorts first. When only one sid is null it counts as 0, so null cur against
 * prev 3 gives 1.
 */
val sortCallsBySidReversed = Comparator<CallItem> { cur, prev ->
    val prevSid = prev.message.sid
    val curSid = cur.message.sid
    if (prevSid != null && curSid != null) {
        -curSid.compareTo(prevSid)
    } else if (curSid != prevSid)
        if ((curSid ?: 0L) < (prevSid ?: 0L)) 1 else -1
    else 0
}

fun List<CallItem>.notEmptySortedListRange() : Pair<Long, Long> {
    require(isNotEmpty())
    // An empty list throws IllegalArgumentException, and a null sid at either end throws
    // NullPointerException. The pair is (min, max) only if the list is sorted descending.
    return last().message.sid!! to first().message.sid!!
}


fun List<CallItem>?.maxSid(): Long? = this?.firstOrNull()?.message?.sid
fun List<CallItem>?.minSid(): Long? = this?.lastOrNull()?.message?.sid
