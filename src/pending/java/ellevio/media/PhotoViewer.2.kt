package ellevio.media

/**
 * A matching sid wins; otherwise localId decides. A null on this side never matches.
 */
fun PhotoViewerItem.equalToId(sid: Long?, localId: String?): Boolean {
    return if (this.sid != null && this.sid == sid) true else this.localId != null && this.localId == localId
}
