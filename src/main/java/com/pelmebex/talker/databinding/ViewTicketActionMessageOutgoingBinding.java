/*
 * Binds the outgoing ticket action message layout, whose TintedLinearLayout root holds a bubble
 * and the message text. The root is exposed twice, through getRoot and as dragItem, and both are
 * the same object. bind looks up bubble and message by id and throws NullPointerException naming
 * whichever is missing first.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.AutoLinksTextView;
import ellevio.ui.elements.BubbleTextLayout;
import ellevio.ui.elements.TintedLinearLayout;

public final class ViewTicketActionMessageOutgoingBinding implements ViewBinding {
  @NonNull
  private final TintedLinearLayout rootView;

  @NonNull
  public final BubbleTextLayout bubble;

  /**
   * Refers to the same instance as rootView; bind assigns it from the root rather than searching
   * for it.
   */
  @NonNull
  public final TintedLinearLayout dragItem;

  @NonNull
  public final AutoLinksTextView message;

  private ViewTicketActionMessageOutgoingBinding(@NonNull TintedLinearLayout rootView,
      @NonNull BubbleTextLayout bubble, @NonNull TintedLinearLayout dragItem,
      @NonNull AutoLinksTextView message) {
    this.rootView = rootView;
    this.bubble = bubble;
    this.dragItem = dragItem;
    this.message = message;
  }

  @Override
  @NonNull
  public TintedLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTicketActionMessageOutgoingBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTicketActionMessageOutgoingBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_ticket_action_message_outgoing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTicketActionMessageOutgoingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.bubble;
      BubbleTextLayout bubble = ViewBindings.findChildViewById(rootView, id);
      if (bubble == null) {
        break missingId;
      }

      // No lookup or null check is needed, because the root itself is the drag item. The cast
      // throws ClassCastException if the root is not a TintedLinearLayout.
      TintedLinearLayout dragItem = (TintedLinearLayout) rootView;

      // id is reassigned only after the root step, so a missing message reports R.id.message and a
      // missing bubble reports R.id.bubble.
      id = R.id.message;
      AutoLinksTextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      return new ViewTicketActionMessageOutgoingBinding((TintedLinearLayout) rootView, bubble,
          dragItem, message);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
