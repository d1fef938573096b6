/*
 * Holds the root FrameLayout of a chat list progress row, with no child views. Both inflate
 * overloads lead to bind, which only checks the root for null and casts it, so there are no ids to
 * look up.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelmebex.talker.R;

public final class ViewChatListProgressBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private ViewChatListProgressBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatListProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatListProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the FrameLayout itself as the returned view for bind. The parent only shapes its
    // layout params, and it must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.view_chat_list_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatListProgressBinding bind(@NonNull View rootView) {
    // This explicit check turns a null root into a NullPointerException with message rootView
    // before the cast; the cast would otherwise pass null through.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A non-FrameLayout root fails here with ClassCastException.
    return new ViewChatListProgressBinding((FrameLayout) rootView);
  }
}
