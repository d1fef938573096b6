/*
 * Wraps the outgoing SMS message layout, whose root is a SwipeLayout, in an object that holds
 * typed references to its eight named children, so callers avoid repeated id lookups. Both inflate
 * methods build the view tree from the layout resource and pass the root to bind. bind resolves
 * each child by id in a fixed order and stops at the first one it cannot find. Beyond these
 * references the binding keeps no state, and swipeLayout and getRoot refer to the same view
 * instance.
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

import ellevio.ui.elements.AutoLinksTextView;
import ellevio.ui.elements.SwipeLayout;
import ellevio.ui.elements.TintedLinearLayout;

public final class ViewChatSmsMessageOutgoingBinding implements ViewBinding {
  @NonNull
  private final SwipeLayout rootView;

  @NonNull
  public final LinearLayout bubble;

  @NonNull
  public final TintedLinearLayout dragItem;

  @NonNull
  public final TextView messageExpander;

  @NonNull
  public final AutoLinksTextView messageText;

  @NonNull
  public final ImageView rightView;

  @NonNull
  public final ImageView sendingFailed;

  @NonNull
  public final TextView smsStatus;

  @NonNull
  public final TextView smsTitle;

  /**
   * This refers to the root itself, not a child: bind casts rootView instead of looking up an id.
   */
  @NonNull
  public final SwipeLayout swipeLayout;

  /**
   * Private, so instances come only from bind, which passes only non-null views.
   */
  private ViewChatSmsMessageOutgoingBinding(@NonNull SwipeLayout rootView,
      @NonNull LinearLayout bubble, @NonNull TintedLinearLayout dragItem,
      @NonNull TextView messageExpander, @NonNull AutoLinksTextView messageText,
      @NonNull ImageView rightView, @NonNull ImageView sendingFailed, @NonNull TextView smsStatus,
      @NonNull TextView smsTitle, @NonNull SwipeLayout swipeLayout) {
    this.rootView = rootView;
    this.bubble = bubble;
    this.dragItem = dragItem;
    this.messageExpander = messageExpander;
    this.messageText = messageText;
    this.rightView = rightView;
    this.sendingFailed = sendingFailed;
    this.smsStatus = smsStatus;
    this.smsTitle = smsTitle;
    this.swipeLayout = swipeLayout;
  }

  @Override
  @NonNull
  public SwipeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatSmsMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and is attached nowhere
    // until a caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatSmsMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so the parent only supplies layout parameters and
    // the addView below does the attaching; parent must be non-null when attachToParent is true,
    // or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.view_chat_sms_message_outgoing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatSmsMessageOutgoingBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id, which is reported in the exception below.
    int id;
    // Lookups run in this order, so when several children are absent the exception names the first
    // one in the sequence; a layout lacking both message_text and sms_title reports message_text.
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

      id = R.id.message_expander;
      TextView messageExpander = ViewBindings.findChildViewById(rootView, id);
      if (messageExpander == null) {
        break missingId;
      }

      id = R.id.message_text;
      AutoLinksTextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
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

      id = R.id.sms_status;
      TextView smsStatus = ViewBindings.findChildViewById(rootView, id);
      if (smsStatus == null) {
        break missingId;
      }

      id = R.id.sms_title;
      TextView smsTitle = ViewBindings.findChildViewById(rootView, id);
      if (smsTitle == null) {
        break missingId;
      }

      // The root must itself be a SwipeLayout; any other view type throws ClassCastException here,
      // after all child lookups have passed.
      SwipeLayout swipeLayout = (SwipeLayout) rootView;

      return new ViewChatSmsMessageOutgoingBinding((SwipeLayout) rootView, bubble, dragItem,
          messageExpander, messageText, rightView, sendingFailed, smsStatus, smsTitle, swipeLayout);
    }
    // getResourceName returns the package:type/entry form, so a missing sms_status yields a
    // message ending in id/sms_status.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
