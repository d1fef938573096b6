/*
 * Provides typed access to the SMS block's title, status, message text and expander views. inflate
 * creates the layout and passes the root to bind, which looks up each child in a fixed order. If
 * all four are present it returns a binding; otherwise it throws with the name of the first
 * missing ID. bind requires a LinearLayout root.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.AutoLinksTextView;

public final class ChatMessageSmsBlockBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView messageExpander;

  /**
   * The message body is an AutoLinksTextView, so the lookup below must find that exact type, not
   * just any TextView, or the assignment fails with a ClassCastException.
   */
  @NonNull
  public final AutoLinksTextView messageText;

  @NonNull
  public final TextView smsStatus;

  @NonNull
  public final TextView smsTitle;

  private ChatMessageSmsBlockBinding(@NonNull LinearLayout rootView,
      @NonNull TextView messageExpander, @NonNull AutoLinksTextView messageText,
      @NonNull TextView smsStatus, @NonNull TextView smsTitle) {
    this.rootView = rootView;
    this.messageExpander = messageExpander;
    this.messageText = messageText;
    this.smsStatus = smsStatus;
    this.smsTitle = smsTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatMessageSmsBlockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatMessageSmsBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation uses parent only for layout params. Attaching is left to addView, which runs only
    // when attachToParent is true, and then parent must be non-null.
    View root = inflater.inflate(R.layout.chat_message_sms_block, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatMessageSmsBlockBinding bind(@NonNull View rootView) {
    int id;
    // Each step records its ID before searching. For example, if message_text is absent, the first
    // lookup succeeds, id is left at message_text, and the error names that view.
    missingId: {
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

      return new ChatMessageSmsBlockBinding((LinearLayout) rootView, messageExpander, messageText,
          smsStatus, smsTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
