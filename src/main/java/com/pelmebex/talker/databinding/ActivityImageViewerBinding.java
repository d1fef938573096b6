/*
 * Binds the image-viewer layout, whose root is a FrameLayout, to fields for a PhotoView, a loading
 * ProgressBar and two views with toolbar names. inflate inflates the layout and passes its root to
 * bind. bind looks the children up by id in a fixed order and either returns a complete binding or
 * throws, naming the first missing id. The root is exposed twice, through getRoot and through the
 * viewerRoot field.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.chrisbanes.photoview.PhotoView;
import com.pelmebex.talker.R;

/**
 * A view binding implementation for activity_image_viewer.xml.
 */
public final class ActivityImageViewerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final PhotoView imageView;

  @NonNull
  public final Toolbar innerToolbar;

  @NonNull
  public final ProgressBar loadingIndicator;

  /**
   * Despite its name this is a LinearLayout; the Toolbar widget is innerToolbar.
   */
  @NonNull
  public final LinearLayout toolbar;

  /**
   * Same object as rootView; bind takes it from the root itself rather than looking it up by id.
   */
  @NonNull
  public final FrameLayout viewerRoot;

  private ActivityImageViewerBinding(@NonNull FrameLayout rootView,
      @NonNull PhotoView imageView, @NonNull Toolbar innerToolbar,
      @NonNull ProgressBar loadingIndicator, @NonNull LinearLayout toolbar,
      @NonNull FrameLayout viewerRoot) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.innerToolbar = innerToolbar;
    this.loadingIndicator = loadingIndicator;
    this.toolbar = toolbar;
    this.viewerRoot = viewerRoot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImageViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImageViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so that layout params can be derived from it; attaching stays
    // false here and happens below.
    View root = inflater.inflate(R.layout.activity_image_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImageViewerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookups run in field order; the first null breaks out of this block with id still set to
    // that view's id.
    missingId: {
      id = R.id.imageView;
      PhotoView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.innerToolbar;
      Toolbar innerToolbar = ViewBindings.findChildViewById(rootView, id);
      if (innerToolbar == null) {
        break missingId;
      }

      id = R.id.loadingIndicator;
      ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      FrameLayout viewerRoot = (FrameLayout) rootView;

      return new ActivityImageViewerBinding((FrameLayout) rootView, imageView, innerToolbar,
          loadingIndicator, toolbar, viewerRoot);
    }
    // Turns the int id into its resource name for the message, e.g. a missing loading indicator is
    // reported by the name of R.id.loadingIndicator.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
