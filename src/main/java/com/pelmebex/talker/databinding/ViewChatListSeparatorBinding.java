/*
 * Wraps the single FrameLayout that forms a chat list separator layout. inflate creates it and
 * passes the root to bind, which rejects null and casts without any child lookups; getRoot returns
 * that same FrameLayout.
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

public final class ViewChatListSeparatorBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private ViewChatListSeparatorBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatListSeparatorBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form inflates with no parent and leaves the root unattached; the caller
    // adds it where needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatListSeparatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is added by hand after inflating with false, so the value bound is the separator
    // view and not the parent container.
    View root = inflater.inflate(R.layout.view_chat_list_separator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatListSeparatorBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Only the root's type is checked, by this cast; anything but a FrameLayout throws
    // ClassCastException.
    return new ViewChatListSeparatorBinding((FrameLayout) rootView);
  }
}
