/*
 * Contract through which the viewer gets items, previews and images, loads more items, hears about
 * changes through Listener, gets a menu and hands menu actions back. It is Closeable.
 */
package ellevio.media

import android.app.Activity
import java.io.Closeable

interface PhotoViewerDataSource: Closeable {
    interface Listener {
        fun onDataSourceItemChanged(index: Int)
        fun onDataSourceItemsChanged()
        fun onDataSourceLoadingProgress(item: PhotoViewerItem, progress: Float)
    }

    val initialized: Boolean
    val items: List<PhotoViewerItem>
    var listener: Listener?
    val menuResourceId: Int

    fun handleViewerAction(actionId: Int, activity: Activity, currentItem: PhotoViewerItem): Boolean
    fun fetchMoreItems(count: Int, olderItems: Boolean)
    fun fetchPreview(item: PhotoViewerItem)
    fun fetchImage(item: PhotoViewerItem)
}
