/*
 * Binds the toast stack item layout: a FrameLayout root with a MaterialAvatarView image and a
 * title TextView. Both inflate paths end in bind, which looks up image and then title beneath the
 * root and throws NullPointerException naming the first one absent.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.avatar.MaterialAvatarView;

public final class ViewToastStackItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialAvatarView image;

  @NonNull
  public final TextView title;

  private ViewToastStackItemBinding(@NonNull FrameLayout rootView, @NonNull MaterialAvatarView image,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.image = image;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewToastStackItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached item with no parent layout params; the caller must add it to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewToastStackItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; the actual attaching is the addView step, which
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.view_toast_stack_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewToastStackItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.image;
      MaterialAvatarView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException.
      return new ViewToastStackItemBinding((FrameLayout) rootView, image, title);
    }
    // id names the failed lookup: R.id.image if the avatar is missing, otherwise R.id.title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
