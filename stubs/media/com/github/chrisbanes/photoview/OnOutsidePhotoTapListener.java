// Stand-in for PhotoView's callback for a tap beside the image (PhotoView is not served by Maven Central).
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnOutsidePhotoTapListener {
    void onOutsidePhotoTap(ImageView imageView);
}
