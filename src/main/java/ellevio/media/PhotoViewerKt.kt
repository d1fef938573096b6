/*
 * Checks whether a photo viewer item matches a given sid or localId.
 */
@file:JvmName("PhotoViewerKt")

package ellevio.media

/**
 * True if either id is non-null and equal; null ids never match.
 */
fun PhotoViewerItem.equalToId(sid: Long?, localId: String?) =
	this.sid != null && this.sid == sid || this.localId != null && this.localId == localId
