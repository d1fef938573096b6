/*
 * Gives typed access to a layout made of a single TextView, which is also its root. Both inflate
 * overloads end in bind, and bind also accepts a view inflated elsewhere; the object only holds
 * that TextView and hands it back from getRoot.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelmebex.talker.R;

public final class ViewChatListFoundMessagesHeaderBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ViewChatListFoundMessagesHeaderBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatListFoundMessagesHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatListFoundMessagesHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the new root, not the parent, which is what bind
    // expects. The parent is used only to build the root's layout params, and attachToParent true
    // needs a non-null parent for addView below.
    View root = inflater.inflate(R.layout.view_chat_list_found_messages_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatListFoundMessagesHeaderBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // There is no id lookup because the root itself is the only view; a root that is not a
    // TextView fails this cast with ClassCastException.
    return new ViewChatListFoundMessagesHeaderBinding((TextView) rootView);
  }
}
