/*
 * Binds the view tree of an outgoing video call message layout to final fields pointing at its
 * child views, including a join button and a sending_failed image. Both inflate methods finish in
 * bind, which can also take a root inflated elsewhere. bind looks up six children in a fixed order
 * and throws on the first absent one, so a binding it returns has no null field. The root must be
 * a SwipeLayout and is held by both rootView and swipeLayout.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.OperationButton;
import ellevio.ui.elements.SwipeLayout;
import ellevio.ui.elements.TintedLinearLayout;

public final class ViewChatVideocallMessageOutgoingBinding implements ViewBinding {
  @NonNull
  private final SwipeLayout rootView;

  @NonNull
  public final LinearLayout bubble;

  @NonNull
  public final TintedLinearLayout dragItem;

  @NonNull
  public final OperationButton join;

  @NonNull
  public final ImageView rightView;

  @NonNull
  public final ImageView sendingFailed;

  /**
   * The same object as rootView; bind casts the root instead of looking this up by id.
   */
  @NonNull
  public final SwipeLayout swipeLayout;

  @NonNull
  public final TextView title;

  /**
   * Private, so only bind builds instances, after every lookup succeeded; no argument is checked
   * here.
   */
  private ViewChatVideocallMessageOutgoingBinding(@NonNull SwipeLayout rootView,
      @NonNull LinearLayout bubble, @NonNull TintedLinearLayout dragItem,
      @NonNull OperationButton join, @NonNull ImageView rightView,
      @NonNull ImageView sendingFailed, @NonNull SwipeLayout swipeLayout,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.bubble = bubble;
    this.dragItem = dragItem;
    this.join = join;
    this.rightView = rightView;
    this.sendingFailed = sendingFailed;
    this.swipeLayout = swipeLayout;
    this.title = title;
  }

  @Override
  @NonNull
  public SwipeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatVideocallMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the caller adds the returned root to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatVideocallMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params, since attaching is always false here; the branch
    // below adds the root, and a true flag with a null parent throws a NullPointerException there.
    View root = inflater.inflate(R.layout.view_chat_videocall_message_outgoing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatVideocallMessageOutgoingBinding bind(@NonNull View rootView) {
    // If bubble, drag_item and join are found but right_view is not, this is R.id.right_view when
    // the block is left, and the exception names right_view.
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

      id = R.id.join;
      OperationButton join = ViewBindings.findChildViewById(rootView, id);
      if (join == null) {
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

      // Does not touch id, so a missing title is still reported as title; a root of another type
      // throws ClassCastException here, before title is checked.
      SwipeLayout swipeLayout = (SwipeLayout) rootView;

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all six lookups returned views.
      return new ViewChatVideocallMessageOutgoingBinding((SwipeLayout) rootView, bubble, dragItem,
          join, rightView, sendingFailed, swipeLayout, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view ends in this exception rather than in a binding with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
