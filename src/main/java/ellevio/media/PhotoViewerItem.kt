/*
 * Read-only view of one viewer entry: ids, preview and image references, size, load progress,
 * completion and video flag.
 */
package ellevio.media

interface PhotoViewerItem {
    val sid: Long?
    val localId: String?
    val timestamp: String?
    val preview: String?
    val image: String?
    val size: Long
    val progress: Float
    val completed: Boolean
    val isVideo: Boolean
}
