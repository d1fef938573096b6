/*
 * Binds the outgoing ticket text message layout, which has the same views as the incoming one plus
 * a sendingFailed image. The TintedLinearLayout root doubles as dragItem, so both fields refer to
 * one view. Inflation always finishes in bind, which needs all five child ids present and throws
 * naming the first absent one, so no binding is returned with a field left unset.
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

import ellevio.ui.elements.AutoLinksTextView;
import ellevio.ui.elements.BubbleTextLayout;
import ellevio.ui.elements.TintedLinearLayout;

public final class ViewTicketTextMessageOutgoingBinding implements ViewBinding {
  @NonNull
  private final TintedLinearLayout rootView;

  @NonNull
  public final View attachmentsDelimiter;

  @NonNull
  public final BubbleTextLayout bubble;

  @NonNull
  public final TintedLinearLayout dragItem;

  @NonNull
  public final TextView messageExpander;

  @NonNull
  public final AutoLinksTextView messageText;

  /**
   * Required like the other children: a layout lacking this id makes bind throw even if every
   * other view is there.
   */
  @NonNull
  public final ImageView sendingFailed;

  private ViewTicketTextMessageOutgoingBinding(@NonNull TintedLinearLayout rootView,
      @NonNull View attachmentsDelimiter, @NonNull BubbleTextLayout bubble,
      @NonNull TintedLinearLayout dragItem, @NonNull TextView messageExpander,
      @NonNull AutoLinksTextView messageText, @NonNull ImageView sendingFailed) {
    this.rootView = rootView;
    this.attachmentsDelimiter = attachmentsDelimiter;
    this.bubble = bubble;
    this.dragItem = dragItem;
    this.messageExpander = messageExpander;
    this.messageText = messageText;
    this.sendingFailed = sendingFailed;
  }

  @Override
  @NonNull
  public TintedLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTicketTextMessageOutgoingBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Gives an unattached item whose root has no layout params derived from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTicketTextMessageOutgoingBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // false stops the inflater from attaching; the addView below attaches only when requested, and
    // parent must then be non-null.
    View root = inflater.inflate(R.layout.view_ticket_text_message_outgoing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTicketTextMessageOutgoingBinding bind(@NonNull View rootView) {
    int id;
    // The order is attachments_delimiter, bubble, message_expander, message_text, sending_failed.
    // id is updated before every lookup, so the exception names the view that failed.
    missingId: {
      id = R.id.attachments_delimiter;
      View attachmentsDelimiter = ViewBindings.findChildViewById(rootView, id);
      if (attachmentsDelimiter == null) {
        break missingId;
      }

      id = R.id.bubble;
      BubbleTextLayout bubble = ViewBindings.findChildViewById(rootView, id);
      if (bubble == null) {
        break missingId;
      }

      // The root serves as dragItem without a search; the cast requires the inflated root to be a
      // TintedLinearLayout.
      TintedLinearLayout dragItem = (TintedLinearLayout) rootView;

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

      // Checked last, so if both message_text and sending_failed are absent, only message_text is
      // reported.
      id = R.id.sending_failed;
      ImageView sendingFailed = ViewBindings.findChildViewById(rootView, id);
      if (sendingFailed == null) {
        break missingId;
      }

      return new ViewTicketTextMessageOutgoingBinding((TintedLinearLayout) rootView,
          attachmentsDelimiter, bubble, dragItem, messageExpander, messageText, sendingFailed);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
