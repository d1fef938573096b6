/*
 * Holds typed references to a page of the media_video_player_page layout that contains a
 * PhotoView, a PlayerView and a CircularProgressButton loading indicator inside a FrameLayout
 * root. The inflate methods create the layout, optionally add it to a parent, and hand it to bind.
 * bind checks the three children in order and throws on the first one that is missing. Otherwise
 * it wraps them, with the root also exposed as viewerRoot.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.chrisbanes.photoview.PhotoView;
import com.pelmebex.talker.R;

import ellevio.ui.elements.CircularProgressButton;

public final class MediaVideoPlayerPageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final PhotoView imageView;

  @NonNull
  public final CircularProgressButton loadingIndicator;

  @NonNull
  public final PlayerView videoPlayer;

  @NonNull
  public final FrameLayout viewerRoot;

  private MediaVideoPlayerPageBinding(@NonNull FrameLayout rootView, @NonNull PhotoView imageView,
      @NonNull CircularProgressButton loadingIndicator, @NonNull PlayerView videoPlayer,
      @NonNull FrameLayout viewerRoot) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.loadingIndicator = loadingIndicator;
    this.videoPlayer = videoPlayer;
    this.viewerRoot = viewerRoot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MediaVideoPlayerPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MediaVideoPlayerPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and adds the view by hand, so bind always gets the layout's own root;
    // parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.media_video_player_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MediaVideoPlayerPageBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so the exception after the block can name the first absent
    // view.
    int id;
    missingId: {
      id = R.id.imageView;
      PhotoView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        // Leaving the block here skips the remaining lookups; imageView is checked first, so the
        // message names it even if the other views are also missing.
        break missingId;
      }

      id = R.id.loadingIndicator;
      CircularProgressButton loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.videoPlayer;
      PlayerView videoPlayer = ViewBindings.findChildViewById(rootView, id);
      if (videoPlayer == null) {
        break missingId;
      }

      // viewerRoot is the root itself rather than a child, so it needs no lookup and cannot be
      // missing; a non-FrameLayout root fails with ClassCastException.
      FrameLayout viewerRoot = (FrameLayout) rootView;

      return new MediaVideoPlayerPageBinding((FrameLayout) rootView, imageView, loadingIndicator,
          videoPlayer, viewerRoot);
    }
    // Runs only after a break; getResourceName turns the numeric id into its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
