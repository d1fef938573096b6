package ellevio.messenger

/**
 * Orders by stime, then by sid. A missing sid counts as 0, so at equal time a message without sid
 * sorts before any positive sid.
 */
val sortMessagesByTime = Comparator<Message> { a, b ->
    if (a.stime < b.stime) -1
    else if (a.stime > b.stime) 1
    else if (a.sid != null && b.sid != null) compareValues(a.sid, b.sid)
    else if (a.sid != null && b.sid != null || a.sid == b.sid) { if (a.localId != null && b.localId != null || a.localId == b.localId) 0 else if ((a.localId ?: "") < (b.localId ?: "")) -1 else 1 }
    else if ((a.sid ?: 0L) < (b.sid ?: 0L)) -1 else 1
}

val sortMessagesByTimeReversed = Comparator<Message> { a, b ->
    if (a.stime < b.stime) 1
    else if (a.stime > b.stime) -1
    else if (a.sid != null && b.sid != null) -compareValues(a.sid, b.sid)
    else if (a.sid != null && b.sid != null || a.sid == b.sid) { if (a.localId != null && b.localId != null || a.localId == b.localId) 0 else if ((a.localId ?: "") < (b.localId ?: "")) 1 else -1 }
    else if ((a.sid ?: 0L) < (b.sid ?: 0L)) 1 else -1
}

/**
 * A missing sid counts as 0 unless both are missing, which compares equal.
 */
val sortMessagesBySid = Comparator<Message> { a, b ->
    if (a.sid != null && b.sid != null) compareValues(a.sid, b.sid)
    else if (a.sid != b.sid) (if ((a.sid ?: 0L) < (b.sid ?: 0L)) -1 else 1)
    else 0
}

val sortMessagesBySidReversed = Comparator<Message> { a, b ->
    if (a.sid != null && b.sid != null) -compareValues(a.sid, b.sid)
    else if (a.sid != b.sid) (if ((a.sid ?: 0L) < (b.sid ?: 0L)) 1 else -1)
    else 0
}

/**
 * Highest count first; equal counts fall back to reaction order.
 */
val sortReactionCount = Comparator<ReactionCount> { a, b ->
    if (a.count < b.count) 1
    else if (a.count > b.count) -1
    else compareValues(a.reaction, b.reaction)
}

val HistoryStorage.UnreadInfo?.countNotNull: Int
    get() {
        return this?.count ?: 0
    }
