/*
 * Binds the media_photo_viewer_activity layout, a RelativeLayout root holding a toolbar and a
 * ViewPagerCompat. inflate creates the layout and passes its root to bind. bind finds toolbar then
 * viewPager by id and fails with a NullPointerException naming the first absent one.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.ViewPagerCompat;

public final class MediaPhotoViewerActivityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same RelativeLayout as the private rootView field, reached under a second name.
   */
  @NonNull
  public final RelativeLayout previewRoot;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ViewPagerCompat viewPager;

  private MediaPhotoViewerActivityBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout previewRoot, @NonNull Toolbar toolbar,
      @NonNull ViewPagerCompat viewPager) {
    this.rootView = rootView;
    this.previewRoot = previewRoot;
    this.toolbar = toolbar;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MediaPhotoViewerActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MediaPhotoViewerActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the addView below is the only attachment; parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.media_photo_viewer_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MediaPhotoViewerActivityBinding bind(@NonNull View rootView) {
    // A missing child view breaks out to report its id.
    int id;
    missingId: {
      // previewRoot is the root itself, cast rather than looked up, so a root that is not a
      // RelativeLayout fails here before any child lookup.
      RelativeLayout previewRoot = (RelativeLayout) rootView;

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only if toolbar was found; otherwise id still holds R.id.toolbar for the message.
      id = R.id.viewPager;
      ViewPagerCompat viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      return new MediaPhotoViewerActivityBinding((RelativeLayout) rootView, previewRoot, toolbar,
          viewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
