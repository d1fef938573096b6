/*
 * Binds the chat_message_forwarded_block layout, whose root is a QuoteLinearLayout with a single
 * required TextView. inflate creates the view and passes it to bind, which checks for that child
 * and returns the holder or throws a NullPointerException naming the missing id.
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

import ellevio.ui.elements.QuoteLinearLayout;

public final class ChatMessageForwardedBlockBinding implements ViewBinding {
  @NonNull
  private final QuoteLinearLayout rootView;

  @NonNull
  public final TextView forwardedName;

  private ChatMessageForwardedBlockBinding(@NonNull QuoteLinearLayout rootView,
      @NonNull TextView forwardedName) {
    this.rootView = rootView;
    this.forwardedName = forwardedName;
  }

  @Override
  @NonNull
  public QuoteLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatMessageForwardedBlockBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the returned root is detached and has no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatMessageForwardedBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation; attaching happens afterwards and needs a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.chat_message_forwarded_block, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatMessageForwardedBlockBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.forwarded_name;
      TextView forwardedName = ViewBindings.findChildViewById(rootView, id);
      if (forwardedName == null) {
        break missingId;
      }

      // The cast requires the root to be a QuoteLinearLayout; any other root type throws
      // ClassCastException.
      return new ChatMessageForwardedBlockBinding((QuoteLinearLayout) rootView, forwardedName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
