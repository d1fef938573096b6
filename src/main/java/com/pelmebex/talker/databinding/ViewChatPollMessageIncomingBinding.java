/*
 * Holds typed references to the parts of an incoming poll message row whose root is a SwipeLayout:
 * the sender avatar, the bubble, the draggable item and the right-side image. Callers either
 * inflate a new row, optionally adding it to a parent, or bind an existing view. Both paths end in
 * bind, which looks up each child by ID and throws an exception naming the first one not found.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.avatar.MaterialAvatarView;
import ellevio.ui.elements.SwipeLayout;
import ellevio.ui.elements.TintedLinearLayout;

public final class ViewChatPollMessageIncomingBinding implements ViewBinding {
  /**
   * This is the same object as swipeLayout, typed as SwipeLayout so getRoot can return it without
   * a cast.
   */
  @NonNull
  private final SwipeLayout rootView;

  @NonNull
  public final MaterialAvatarView avatar;

  @NonNull
  public final LinearLayout bubble;

  @NonNull
  public final TintedLinearLayout dragItem;

  @NonNull
  public final ImageView rightView;

  @NonNull
  public final SwipeLayout swipeLayout;

  private ViewChatPollMessageIncomingBinding(@NonNull SwipeLayout rootView,
      @NonNull MaterialAvatarView avatar, @NonNull LinearLayout bubble,
      @NonNull TintedLinearLayout dragItem, @NonNull ImageView rightView,
      @NonNull SwipeLayout swipeLayout) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.bubble = bubble;
    this.dragItem = dragItem;
    this.rightView = rightView;
    this.swipeLayout = swipeLayout;
  }

  @Override
  @NonNull
  public SwipeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatPollMessageIncomingBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout parameters from the XML have no container to be resolved
    // against, and the row stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatPollMessageIncomingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the returned view is the layout root rather than parent,
    // and attaching happens below. If attachToParent is true, parent must not be null, or addView
    // throws.
    View root = inflater.inflate(R.layout.view_chat_poll_message_incoming, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatPollMessageIncomingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.avatar;
      MaterialAvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.bubble;
      LinearLayout bubble = ViewBindings.findChildViewById(rootView, id);
      if (bubble == null) {
        break missingId;
      }

      id = R.id.drag_item;
      TintedLinearLayout dragItem = ViewBindings.findChildViewById(rootView, id);
      if (dragItem == null) {
        break missingId;
      }

      id = R.id.right_view;
      ImageView rightView = ViewBindings.findChildViewById(rootView, id);
      if (rightView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a SwipeLayout. No child lookup is
      // needed because the swipe layout is the root itself.
      SwipeLayout swipeLayout = (SwipeLayout) rootView;

      return new ViewChatPollMessageIncomingBinding((SwipeLayout) rootView, avatar, bubble,
          dragItem, rightView, swipeLayout);
    }
    // Reached only after a break. The message ends with the resource name of the first ID, checked
    // in the order avatar, bubble, drag_item, right_view, that had no view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
