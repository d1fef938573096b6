/*
 * Binds the incoming text message layout, rooted in a SwipeLayout, to typed references for its
 * avatar, bubble, drag item, name and right view. inflate builds the layout and delegates to bind,
 * which looks up each child by id in turn and throws on the first one that is absent. The binding
 * is constructed only when all five children resolve. swipeLayout and getRoot both refer to the
 * root view itself.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.avatar.MaterialAvatarView;
import ellevio.ui.elements.BubbleTextLayout;
import ellevio.ui.elements.SwipeLayout;
import ellevio.ui.elements.TintedLinearLayout;

public final class ViewChatTextMessageIncomingBinding implements ViewBinding {
  @NonNull
  private final SwipeLayout rootView;

  @NonNull
  public final MaterialAvatarView avatar;

  @NonNull
  public final BubbleTextLayout bubble;

  @NonNull
  public final TintedLinearLayout dragItem;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageView rightView;

  @NonNull
  public final SwipeLayout swipeLayout;

  /**
   * Only bind calls this, after every lookup has returned a view.
   */
  private ViewChatTextMessageIncomingBinding(@NonNull SwipeLayout rootView,
      @NonNull MaterialAvatarView avatar, @NonNull BubbleTextLayout bubble,
      @NonNull TintedLinearLayout dragItem, @NonNull TextView name, @NonNull ImageView rightView,
      @NonNull SwipeLayout swipeLayout) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.bubble = bubble;
    this.dragItem = dragItem;
    this.name = name;
    this.rightView = rightView;
    this.swipeLayout = swipeLayout;
  }

  @Override
  @NonNull
  public SwipeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatTextMessageIncomingBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root view has no layout parameters until a container adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatTextMessageIncomingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false whatever the flag says: the parent only supplies layout parameters,
    // and the addView below does the attaching, which needs a non-null parent.
    View root = inflater.inflate(R.layout.view_chat_text_message_incoming, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatTextMessageIncomingBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id, which is reported in the exception below.
    int id;
    // The lookup order is avatar, bubble, drag_item, name, right_view; if the layout lacks both
    // name and avatar, the exception names avatar because it is checked first.
    missingId: {
      id = R.id.avatar;
      MaterialAvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.bubble;
      BubbleTextLayout bubble = ViewBindings.findChildViewById(rootView, id);
      if (bubble == null) {
        break missingId;
      }

      id = R.id.drag_item;
      TintedLinearLayout dragItem = ViewBindings.findChildViewById(rootView, id);
      if (dragItem == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.right_view;
      ImageView rightView = ViewBindings.findChildViewById(rootView, id);
      if (rightView == null) {
        break missingId;
      }

      // No lookup happens here: the root is cast directly, so a root of another type throws
      // ClassCastException instead of the missing-view exception.
      SwipeLayout swipeLayout = (SwipeLayout) rootView;

      return new ViewChatTextMessageIncomingBinding((SwipeLayout) rootView, avatar, bubble,
          dragItem, name, rightView, swipeLayout);
    }
    // The message carries the failing id's full resource name, for example one ending in
    // id/right_view when that child is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
