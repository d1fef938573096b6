/*
 * Gives callers a static entry point to the photo viewer, forwarding an Activity or Fragment host,
 * the data source, the current photo's ids and an optional transition rectangle to
 * PhotoViewerActivity.show unchanged.
 */
package ellevio.media

import android.app.Activity
import android.graphics.Rect

import androidx.fragment.app.Fragment

class PhotoViewer {

    companion object {

        /**
         * Both ids and the anchor may be null; neither overload checks them before passing them
         * on.
         */
        fun show(
            activity: Activity,
            dataSource: PhotoViewerDataSource,
            currentId: Long?,
            currentLocalId: String?,
            transitionAnchor: Rect?
        ) {
            PhotoViewerActivity.show(activity, dataSource, currentId, currentLocalId, transitionAnchor)
        }

        fun show(
            fragment: Fragment,
            dataSource: PhotoViewerDataSource,
            currentId: Long?,
            currentLocalId: String?,
            transitionAnchor: Rect?
        ) {
            PhotoViewerActivity.show(fragment, dataSource, currentId, currentLocalId, transitionAnchor)
        }
    }
}
