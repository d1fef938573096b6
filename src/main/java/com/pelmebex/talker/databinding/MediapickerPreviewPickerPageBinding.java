/*
 * Binds the mediapicker_preview_picker_page layout, a FrameLayout root, to fields for a
 * CheckedTextView, a PhotoView, a ProgressBar and a Media3 PlayerView. It also exposes viewerRoot,
 * which is the root itself. Both inflate overloads feed the new tree to bind. bind looks up the
 * four children in order and builds the instance only when all are present, so every field is
 * non-null.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.chrisbanes.photoview.PhotoView;
import androidx.media3.ui.PlayerView;
import com.pelmebex.talker.R;

public final class MediapickerPreviewPickerPageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CheckedTextView check;

  @NonNull
  public final PhotoView imageView;

  @NonNull
  public final ProgressBar loadingIndicator;

  @NonNull
  public final PlayerView videoPlayer;

  /**
   * Refers to the same object as rootView; bind sets it from the root rather than finding it by
   * lookup.
   */
  @NonNull
  public final FrameLayout viewerRoot;

  private MediapickerPreviewPickerPageBinding(@NonNull FrameLayout rootView,
      @NonNull CheckedTextView check, @NonNull PhotoView imageView,
      @NonNull ProgressBar loadingIndicator, @NonNull PlayerView videoPlayer,
      @NonNull FrameLayout viewerRoot) {
    this.rootView = rootView;
    this.check = check;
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
  public static MediapickerPreviewPickerPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Setting attachToParent to true adds the root to parent via addView, which needs parent to be
   * non-null; otherwise the root is returned detached.
   */
  @NonNull
  public static MediapickerPreviewPickerPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.mediapicker_preview_picker_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MediapickerPreviewPickerPageBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // If several children are missing, only the first in this order is reported. With imageView
      // and videoPlayer both absent, id is R.id.imageView when the block is left.
      id = R.id.check;
      CheckedTextView check = ViewBindings.findChildViewById(rootView, id);
      if (check == null) {
        break missingId;
      }

      id = R.id.imageView;
      PhotoView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.loadingIndicator;
      ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.videoPlayer;
      PlayerView videoPlayer = ViewBindings.findChildViewById(rootView, id);
      if (videoPlayer == null) {
        break missingId;
      }

      // The root carries this ID, and findChildViewById only searches the root's descendants, so
      // the view is taken by casting rootView. This step cannot report a missing view; only the
      // cast can fail.
      FrameLayout viewerRoot = (FrameLayout) rootView;

      return new MediapickerPreviewPickerPageBinding((FrameLayout) rootView, check, imageView,
          loadingIndicator, videoPlayer, viewerRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
