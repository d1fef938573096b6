// Stand-in for PhotoView's tap callback (com.github.chrisbanes:PhotoView is not served by Maven Central).
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    /** x and y are the tap position relative to the shown image, 0..1 */
    void onPhotoTap(ImageView view, float x, float y);
}
