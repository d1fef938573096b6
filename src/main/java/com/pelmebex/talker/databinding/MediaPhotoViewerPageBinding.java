/*
 * Binds the media_photo_viewer_page layout, a FrameLayout root holding a PhotoView and a
 * CircularProgressButton loading indicator. Each inflate path ends in bind, which finds imageView
 * then loadingIndicator by id. It constructs the binding only when both are present and otherwise
 * throws a NullPointerException naming the missing id.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.chrisbanes.photoview.PhotoView;
import com.pelmebex.talker.R;

import ellevio.ui.elements.CircularProgressButton;

public final class MediaPhotoViewerPageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final PhotoView imageView;

  @NonNull
  public final CircularProgressButton loadingIndicator;

  /**
   * Refers to the root FrameLayout itself, the same object as the private rootView field.
   */
  @NonNull
  public final FrameLayout viewerRoot;

  private MediaPhotoViewerPageBinding(@NonNull FrameLayout rootView,
      @NonNull PhotoView imageView, @NonNull CircularProgressButton loadingIndicator,
      @NonNull FrameLayout viewerRoot) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.loadingIndicator = loadingIndicator;
    this.viewerRoot = viewerRoot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MediaPhotoViewerPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MediaPhotoViewerPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout parameters here. The root joins parent through addView when
    // attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.media_photo_viewer_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MediaPhotoViewerPageBinding bind(@NonNull View rootView) {
    // A missing child view breaks out to report its id.
    int id;
    // If imageView is missing, loadingIndicator is not searched and the message names imageView.
    missingId: {
      id = R.id.imageView;
      PhotoView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.loadingIndicator;
      CircularProgressButton loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      // The cast comes after both lookups, so a root that is not a FrameLayout passes them and
      // fails here with ClassCastException.
      FrameLayout viewerRoot_ = (FrameLayout) rootView;

      return new MediaPhotoViewerPageBinding((FrameLayout) rootView, imageView, loadingIndicator,
          viewerRoot_);
    }
    // Reports the resource name of the first absent child, e.g.
    // "com.pelmebex.talker:id/loadingIndicator".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
