/*
 * Exposes the parts of an outgoing poll message row: the bubble, the draggable item, a right-side
 * image and the sending_failed image, all beneath a SwipeLayout root that is also exposed as
 * swipeLayout. It follows the same inflate-then-bind path as the incoming row, but it has no
 * avatar and requires sending_failed, so the two bindings expect different sets of child IDs.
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

import ellevio.ui.elements.SwipeLayout;
import ellevio.ui.elements.TintedLinearLayout;

public final class ViewChatPollMessageOutgoingBinding implements ViewBinding {
  @NonNull
  private final SwipeLayout rootView;

  @NonNull
  public final LinearLayout bubble;

  @NonNull
  public final TintedLinearLayout dragItem;

  @NonNull
  public final ImageView rightView;

  /**
   * Required like every other field: the layout must contain a view with ID sending_failed, or
   * bind throws.
   */
  @NonNull
  public final ImageView sendingFailed;

  @NonNull
  public final SwipeLayout swipeLayout;

  private ViewChatPollMessageOutgoingBinding(@NonNull SwipeLayout rootView,
      @NonNull LinearLayout bubble, @NonNull TintedLinearLayout dragItem,
      @NonNull ImageView rightView, @NonNull ImageView sendingFailed,
      @NonNull SwipeLayout swipeLayout) {
    this.rootView = rootView;
    this.bubble = bubble;
    this.dragItem = dragItem;
    this.rightView = rightView;
    this.sendingFailed = sendingFailed;
    this.swipeLayout = swipeLayout;
  }

  @Override
  @NonNull
  public SwipeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatPollMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent, so the row is returned detached and its root layout
    // parameters have no container to resolve against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatPollMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so root is the inflated SwipeLayout; adding it by hand keeps the
    // return value usable for bind. If attachToParent is true and parent is null, addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.view_chat_poll_message_outgoing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatPollMessageOutgoingBinding bind(@NonNull View rootView) {
    int id;
    // The lookup order is bubble, drag_item, right_view, sending_failed. The first null breaks out
    // of the block with id still set to that view's ID.
    missingId: {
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

      id = R.id.sending_failed;
      ImageView sendingFailed = ViewBindings.findChildViewById(rootView, id);
      if (sendingFailed == null) {
        break missingId;
      }

      // rootView and swipeLayout both end up as this one SwipeLayout instance.
      SwipeLayout swipeLayout = (SwipeLayout) rootView;

      return new ViewChatPollMessageOutgoingBinding((SwipeLayout) rootView, bubble, dragItem,
          rightView, sendingFailed, swipeLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
