/*
 * Binds the outgoing unsupported-message layout, a TintedLinearLayout root, and exposes its
 * bubble, message text and sending-failed icon. inflate builds the layout and delegates to bind,
 * which looks up the three children by id in order. bind returns a binding only when all three are
 * present, and otherwise throws an exception naming the first missing id. Unlike the incoming
 * counterpart, this binding has no avatar or name.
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

import ellevio.ui.elements.AutoLinksTextView;
import ellevio.ui.elements.BubbleTextLayout;
import ellevio.ui.elements.TintedLinearLayout;

public final class ViewChatUnsupportedMessageOutgoingBinding implements ViewBinding {
  @NonNull
  private final TintedLinearLayout rootView;

  @NonNull
  public final BubbleTextLayout bubble;

  @NonNull
  public final AutoLinksTextView messageText;

  @NonNull
  public final ImageView sendingFailed;

  private ViewChatUnsupportedMessageOutgoingBinding(@NonNull TintedLinearLayout rootView,
      @NonNull BubbleTextLayout bubble, @NonNull AutoLinksTextView messageText,
      @NonNull ImageView sendingFailed) {
    this.rootView = rootView;
    this.bubble = bubble;
    this.messageText = messageText;
    this.sendingFailed = sendingFailed;
  }

  @Override
  @NonNull
  public TintedLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatUnsupportedMessageOutgoingBinding inflate(
      @NonNull LayoutInflater inflater) {
    // The root stays detached and has no layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatUnsupportedMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout parameters; the addView below attaches the root and requires
    // a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.view_chat_unsupported_message_outgoing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatUnsupportedMessageOutgoingBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id, which is reported in the exception below.
    int id;
    // Checks bubble, message_text, then sending_failed; with message_text and sending_failed both
    // missing, the exception names message_text.
    missingId: {
      id = R.id.bubble;
      BubbleTextLayout bubble = ViewBindings.findChildViewById(rootView, id);
      if (bubble == null) {
        break missingId;
      }

      id = R.id.message_text;
      AutoLinksTextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.sending_failed;
      ImageView sendingFailed = ViewBindings.findChildViewById(rootView, id);
      if (sendingFailed == null) {
        break missingId;
      }

      // A root that is not a TintedLinearLayout throws ClassCastException here, even though all
      // three children were found.
      return new ViewChatUnsupportedMessageOutgoingBinding((TintedLinearLayout) rootView, bubble,
          messageText, sendingFailed);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
