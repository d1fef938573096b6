/*
 * Binds the mediapicker_gallery_media_item layout to typed fields: a CheckedTextView, a TextView,
 * a FrameLayout and an ImageView under a SquareFrameLayout root. Each inflate overload hands the
 * new root to bind, which finds the four children in declaration order. bind fails with a
 * NullPointerException naming the first child that is missing. The private constructor only stores
 * what bind found, so the fields are never null.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.SquareFrameLayout;

public final class MediapickerGalleryMediaItemBinding implements ViewBinding {
  /**
   * Typed as SquareFrameLayout, so getRoot returns that type, and the cast in bind requires the
   * layout root to be that class or a subclass of it.
   */
  @NonNull
  private final SquareFrameLayout rootView;

  @NonNull
  public final CheckedTextView check;

  @NonNull
  public final TextView duration;

  /**
   * Looked up separately from duration. The search covers all descendants of the root, so duration
   * may sit inside this block or elsewhere in the tree.
   */
  @NonNull
  public final FrameLayout durationBlock;

  @NonNull
  public final ImageView image;

  private MediapickerGalleryMediaItemBinding(@NonNull SquareFrameLayout rootView,
      @NonNull CheckedTextView check, @NonNull TextView duration,
      @NonNull FrameLayout durationBlock, @NonNull ImageView image) {
    this.rootView = rootView;
    this.check = check;
    this.duration = duration;
    this.durationBlock = durationBlock;
    this.image = image;
  }

  @Override
  @NonNull
  public SquareFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MediapickerGalleryMediaItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MediapickerGalleryMediaItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.mediapicker_gallery_media_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MediapickerGalleryMediaItemBinding bind(@NonNull View rootView) {
    int id;
    // For example, a layout lacking durationBlock gets through check and duration, then breaks
    // with id set to R.id.durationBlock, and image is never searched.
    missingId: {
      id = R.id.check;
      CheckedTextView check = ViewBindings.findChildViewById(rootView, id);
      if (check == null) {
        break missingId;
      }

      id = R.id.duration;
      TextView duration = ViewBindings.findChildViewById(rootView, id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.durationBlock;
      FrameLayout durationBlock = ViewBindings.findChildViewById(rootView, id);
      if (durationBlock == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      return new MediapickerGalleryMediaItemBinding((SquareFrameLayout) rootView, check, duration,
          durationBlock, image);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
