/*
 * Binds the incoming file message layout, a SwipeLayout root holding an avatar, a bubble, a drag
 * item and a right-side image. inflate builds the tree from
 * R.layout.view_chat_file_message_incoming and passes it to bind. bind looks up the four children
 * by ID in a fixed order and reuses the root as the swipe layout. The first child that is absent
 * stops binding with a NullPointerException.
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

// @formatter:off
@SuppressWarnings("all")
public final class ViewChatFileMessageIncomingBinding implements ViewBinding {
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

  /**
   * Same object as rootView, because bind casts the root for both fields instead of looking this
   * view up by ID.
   */
  @NonNull
  public final SwipeLayout swipeLayout;

  private ViewChatFileMessageIncomingBinding(@NonNull SwipeLayout rootView,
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
  public static ViewChatFileMessageIncomingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatFileMessageIncomingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build the root's layout params; attachment happens through
    // addView, and only when attachToParent is true.
    View root = inflater.inflate(R.layout.view_chat_file_message_incoming, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatFileMessageIncomingBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up, so the error names the first absent view. For example, if
    // avatar is found but bubble is not, id is R.id.bubble at the break, and drag_item and
    // right_view are never checked.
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

      // A root that is not a SwipeLayout throws ClassCastException here, which happens only after
      // all four children were found.
      SwipeLayout swipeLayout = (SwipeLayout) rootView;

      return new ViewChatFileMessageIncomingBinding((SwipeLayout) rootView, avatar, bubble,
          dragItem, rightView, swipeLayout);
    }
    // Gives the full resource name, such as com.pelmebex.talker:id/avatar, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
// @formatter:on
