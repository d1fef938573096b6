/*
 * Binds the incoming unsupported-message layout, whose root is a TintedLinearLayout rather than a
 * SwipeLayout, and exposes its avatar, bubble, message text and name. inflate builds the tree from
 * the layout resource and hands the root to bind. bind resolves the four children by id in order
 * and fails on the first missing one. Unlike the other incoming bindings here, it has no
 * swipeLayout, dragItem or rightView references.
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

import ellevio.ui.avatar.MaterialAvatarView;
import ellevio.ui.elements.AutoLinksTextView;
import ellevio.ui.elements.BubbleTextLayout;
import ellevio.ui.elements.TintedLinearLayout;

public final class ViewChatUnsupportedMessageIncomingBinding implements ViewBinding {
  @NonNull
  private final TintedLinearLayout rootView;

  @NonNull
  public final MaterialAvatarView avatar;

  @NonNull
  public final BubbleTextLayout bubble;

  @NonNull
  public final AutoLinksTextView messageText;

  @NonNull
  public final TextView name;

  /**
   * Reached only from bind, once all four children have been found.
   */
  private ViewChatUnsupportedMessageIncomingBinding(@NonNull TintedLinearLayout rootView,
      @NonNull MaterialAvatarView avatar, @NonNull BubbleTextLayout bubble,
      @NonNull AutoLinksTextView messageText, @NonNull TextView name) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.bubble = bubble;
    this.messageText = messageText;
    this.name = name;
  }

  @Override
  @NonNull
  public TintedLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatUnsupportedMessageIncomingBinding inflate(
      @NonNull LayoutInflater inflater) {
    // The root stays detached and has no layout parameters from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatUnsupportedMessageIncomingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only; the addView below does the attaching, so parent
    // must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.view_chat_unsupported_message_incoming, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatUnsupportedMessageIncomingBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id, which is reported in the exception below.
    int id;
    // The lookup order avatar, bubble, message_text, name decides which id the exception reports
    // when several are absent; missing bubble and name reports bubble.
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

      id = R.id.message_text;
      AutoLinksTextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // The root is cast to TintedLinearLayout; a root of another type throws ClassCastException
      // after all four children were found.
      return new ViewChatUnsupportedMessageIncomingBinding((TintedLinearLayout) rootView, avatar,
          bubble, messageText, name);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
