/*
 * Binds an incoming SMS message row: a SwipeLayout root holding the sender avatar, a
 * BubbleTextLayout bubble, the message text and an expander, an SMS title and status, a draggable
 * item and a right-side image. inflate produces the row detached, optionally adds it to a parent
 * and then calls bind. bind resolves eight children by ID in a fixed order and casts the root to
 * fill swipeLayout. Every field is required, and one missing ID stops binding with an exception
 * that names it.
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
import ellevio.ui.elements.AutoLinksTextView;
import ellevio.ui.elements.BubbleTextLayout;
import ellevio.ui.elements.SwipeLayout;
import ellevio.ui.elements.TintedLinearLayout;

public final class ViewChatSmsMessageIncomingBinding implements ViewBinding {
  /**
   * Held as SwipeLayout so getRoot can return the concrete type; swipeLayout refers to the same
   * instance.
   */
  @NonNull
  private final SwipeLayout rootView;

  @NonNull
  public final MaterialAvatarView avatar;

  @NonNull
  public final BubbleTextLayout bubble;

  @NonNull
  public final TintedLinearLayout dragItem;

  /**
   * This TextView is separate from messageText; the layout must define message_expander or bind
   * fails.
   */
  @NonNull
  public final TextView messageExpander;

  /**
   * Typed as AutoLinksTextView, so the view with ID message_text must be that class or a subclass.
   * Otherwise the assignment from findChildViewById throws ClassCastException.
   */
  @NonNull
  public final AutoLinksTextView messageText;

  @NonNull
  public final ImageView rightView;

  @NonNull
  public final TextView smsStatus;

  @NonNull
  public final TextView smsTitle;

  @NonNull
  public final SwipeLayout swipeLayout;

  private ViewChatSmsMessageIncomingBinding(@NonNull SwipeLayout rootView,
      @NonNull MaterialAvatarView avatar, @NonNull BubbleTextLayout bubble,
      @NonNull TintedLinearLayout dragItem, @NonNull TextView messageExpander,
      @NonNull AutoLinksTextView messageText, @NonNull ImageView rightView,
      @NonNull TextView smsStatus, @NonNull TextView smsTitle, @NonNull SwipeLayout swipeLayout) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.bubble = bubble;
    this.dragItem = dragItem;
    this.messageExpander = messageExpander;
    this.messageText = messageText;
    this.rightView = rightView;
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
  public static ViewChatSmsMessageIncomingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the caller adds the returned root wherever it
    // is needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatSmsMessageIncomingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached keeps the SwipeLayout as the returned root. With attachToParent set to
    // true, the caller must pass a parent, since addView runs on it.
    View root = inflater.inflate(R.layout.view_chat_sms_message_incoming, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatSmsMessageIncomingBinding bind(@NonNull View rootView) {
    int id;
    // The eight lookups run in this order, and id is updated before each one, so on failure it
    // names the first absent view. For example, if both message_text and sms_title are missing,
    // only message_text is reported.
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

      // The swipe layout needs no lookup because it is the root; a root of another class throws
      // ClassCastException here.
      SwipeLayout swipeLayout = (SwipeLayout) rootView;

      return new ViewChatSmsMessageIncomingBinding((SwipeLayout) rootView, avatar, bubble, dragItem,
          messageExpander, messageText, rightView, smsStatus, smsTitle, swipeLayout);
    }
    // Converts the int ID of the failed lookup into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
