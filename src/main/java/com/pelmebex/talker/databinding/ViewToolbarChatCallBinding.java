/*
 * Binds the chat call toolbar item, a FrameLayout root with a single ImageView child. It follows
 * the same route as the other bindings: inflate without attaching, optionally add to the parent,
 * then bind looks up the one id and throws if it is absent.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewToolbarChatCallBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView imageView;

  private ViewToolbarChatCallBinding(@NonNull FrameLayout rootView, @NonNull ImageView imageView) {
    this.rootView = rootView;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewToolbarChatCallBinding inflate(@NonNull LayoutInflater inflater) {
    // Yields an item attached to no parent, so the inflater gives its root no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewToolbarChatCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A null parent with attachToParent true makes addView fail, so callers must pass a parent
    // whenever they ask to attach.
    View root = inflater.inflate(R.layout.view_toolbar_chat_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewToolbarChatCallBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.image_view;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      return new ViewToolbarChatCallBinding((FrameLayout) rootView, imageView);
    }
    // image_view is the only lookup, so this message always names that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
