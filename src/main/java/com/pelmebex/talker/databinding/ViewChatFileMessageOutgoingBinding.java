/*
 * Binds the outgoing file message layout, a SwipeLayout root holding a bubble, a drag item, a
 * right-side image and a sending-failed icon. inflate builds the tree from
 * R.layout.view_chat_file_message_outgoing and passes it to bind. bind looks up the four children
 * by ID, in order, and reuses the root as the swipe layout. Binding fails on the first absent
 * child, so every field of a returned instance is set.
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

// @formatter:off
@SuppressWarnings("all")
public final class ViewChatFileMessageOutgoingBinding implements ViewBinding {
  @NonNull
  private final SwipeLayout rootView;

  @NonNull
  public final LinearLayout bubble;

  @NonNull
  public final TintedLinearLayout dragItem;

  @NonNull
  public final ImageView rightView;

  @NonNull
  public final ImageView sendingFailed;

  /**
   * Same object as rootView, because bind casts the root for both fields rather than finding it by
   * ID.
   */
  @NonNull
  public final SwipeLayout swipeLayout;

  private ViewChatFileMessageOutgoingBinding(@NonNull SwipeLayout rootView,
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
  public static ViewChatFileMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatFileMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets matching layout params; addView below attaches
    // the view, and only when attachToParent is true.
    View root = inflater.inflate(R.layout.view_chat_file_message_outgoing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatFileMessageOutgoingBinding bind(@NonNull View rootView) {
    // Holds the ID of the current lookup, so a break leaves it naming the absent view. If bubble
    // and drag_item exist but right_view does not, id is R.id.right_view, and sending_failed is
    // never searched for.
    int id;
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

      // Cast after the lookups, so a root of the wrong type throws ClassCastException only when
      // all four children were found.
      SwipeLayout swipeLayout = (SwipeLayout) rootView;

      return new ViewChatFileMessageOutgoingBinding((SwipeLayout) rootView, bubble, dragItem,
          rightView, sendingFailed, swipeLayout);
    }
    // A missing child is reported as a NullPointerException carrying the resource name, such as
    // com.pelmebex.talker:id/sending_failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
// @formatter:on
