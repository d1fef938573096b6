/*
 * Binds the incoming ticket text message layout: a TintedLinearLayout root holding an attachments
 * delimiter, a bubble, an expander and the message text. dragItem is not a separate child but the
 * root itself, so dragItem and getRoot return the same view. bind walks the four child ids in
 * order, with no lookup for dragItem, and throws NullPointerException with the first missing id's
 * resource name.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.AutoLinksTextView;
import ellevio.ui.elements.BubbleTextLayout;
import ellevio.ui.elements.TintedLinearLayout;

public final class ViewTicketTextMessageIncomingBinding implements ViewBinding {
  @NonNull
  private final TintedLinearLayout rootView;

  /**
   * Typed as plain View, so a view of any class carrying this id satisfies bind.
   */
  @NonNull
  public final View attachmentsDelimiter;

  @NonNull
  public final BubbleTextLayout bubble;

  /**
   * Points to the root view, so changes made through this field apply to the whole item.
   */
  @NonNull
  public final TintedLinearLayout dragItem;

  @NonNull
  public final TextView messageExpander;

  @NonNull
  public final AutoLinksTextView messageText;

  private ViewTicketTextMessageIncomingBinding(@NonNull TintedLinearLayout rootView,
      @NonNull View attachmentsDelimiter, @NonNull BubbleTextLayout bubble,
      @NonNull TintedLinearLayout dragItem, @NonNull TextView messageExpander,
      @NonNull AutoLinksTextView messageText) {
    this.rootView = rootView;
    this.attachmentsDelimiter = attachmentsDelimiter;
    this.bubble = bubble;
    this.dragItem = dragItem;
    this.messageExpander = messageExpander;
    this.messageText = messageText;
  }

  @Override
  @NonNull
  public TintedLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTicketTextMessageIncomingBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTicketTextMessageIncomingBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent, if given, only shapes layout params; attaching is a separate step and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.view_ticket_text_message_incoming, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTicketTextMessageIncomingBinding bind(@NonNull View rootView) {
    int id;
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

      // Taken from the root by cast instead of by id, so it can never be missing. A root that is
      // not a TintedLinearLayout throws ClassCastException.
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

      return new ViewTicketTextMessageIncomingBinding((TintedLinearLayout) rootView,
          attachmentsDelimiter, bubble, dragItem, messageExpander, messageText);
    }
    // Reached only through a break, with id left at the failed lookup. For example, it is
    // R.id.message_expander if the delimiter and bubble were found but the expander was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
