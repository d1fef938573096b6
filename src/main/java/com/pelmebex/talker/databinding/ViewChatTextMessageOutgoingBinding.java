/*
 * Holds typed references into the outgoing text message layout: the bubble, drag item, right view
 * and sending-failed icon, plus the SwipeLayout root. inflate creates the view tree from its
 * layout resource and passes the root to bind. bind resolves the four children by id and either
 * returns a complete binding or throws an exception naming the first missing id. The binding does
 * nothing beyond exposing these references.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.BubbleTextLayout;
import ellevio.ui.elements.SwipeLayout;
import ellevio.ui.elements.TintedLinearLayout;

public final class ViewChatTextMessageOutgoingBinding implements ViewBinding {
  @NonNull
  private final SwipeLayout rootView;

  @NonNull
  public final BubbleTextLayout bubble;

  @NonNull
  public final TintedLinearLayout dragItem;

  @NonNull
  public final ImageView rightView;

  @NonNull
  public final ImageView sendingFailed;

  @NonNull
  public final SwipeLayout swipeLayout;

  private ViewChatTextMessageOutgoingBinding(@NonNull SwipeLayout rootView,
      @NonNull BubbleTextLayout bubble, @NonNull TintedLinearLayout dragItem,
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
  public static ViewChatTextMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a binding whose root is detached and has no layout parameters from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatTextMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can create matching layout parameters; the addView
    // below does the attaching and needs parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.view_chat_text_message_outgoing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatTextMessageOutgoingBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id, which is reported in the exception below.
    int id;
    // Checks bubble, drag_item, right_view, then sending_failed; a layout containing none of them
    // reports bubble.
    missingId: {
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

      // swipeLayout is the root cast to SwipeLayout, so it and getRoot return the same instance; a
      // root that is not a SwipeLayout throws ClassCastException.
      SwipeLayout swipeLayout = (SwipeLayout) rootView;

      return new ViewChatTextMessageOutgoingBinding((SwipeLayout) rootView, bubble, dragItem,
          rightView, sendingFailed, swipeLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
