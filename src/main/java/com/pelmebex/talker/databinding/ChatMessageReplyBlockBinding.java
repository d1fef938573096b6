/*
 * Binds the reply quote layout, whose root is a QuoteLinearLayout, to its image, name and text
 * views. inflate builds the layout and hands the root to bind. bind finds the three children in
 * order and throws with the resource name of the first one that is absent. The fields are final
 * and set once in the private constructor, so a returned binding always holds all three views.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.QuoteLinearLayout;

public final class ChatMessageReplyBlockBinding implements ViewBinding {
  @NonNull
  private final QuoteLinearLayout rootView;

  /**
   * Typed as ImageFilterView rather than a plain ImageView, so callers can use that class's image
   * filter settings on the quoted media.
   */
  @NonNull
  public final ImageFilterView replyMedia;

  @NonNull
  public final TextView replyName;

  @NonNull
  public final TextView replyText;

  private ChatMessageReplyBlockBinding(@NonNull QuoteLinearLayout rootView,
      @NonNull ImageFilterView replyMedia, @NonNull TextView replyName,
      @NonNull TextView replyText) {
    this.rootView = rootView;
    this.replyMedia = replyMedia;
    this.replyName = replyName;
    this.replyText = replyText;
  }

  @Override
  @NonNull
  public QuoteLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatMessageReplyBlockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatMessageReplyBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent supplies layout params only. Attachment happens below when asked for, and then parent
    // must not be null.
    View root = inflater.inflate(R.layout.chat_message_reply_block, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatMessageReplyBlockBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: any null lookup breaks out with id still holding the failing resource ID,
    // which the lines after the block turn into the error text.
    missingId: {
      id = R.id.reply_media;
      ImageFilterView replyMedia = ViewBindings.findChildViewById(rootView, id);
      if (replyMedia == null) {
        break missingId;
      }

      id = R.id.reply_name;
      TextView replyName = ViewBindings.findChildViewById(rootView, id);
      if (replyName == null) {
        break missingId;
      }

      id = R.id.reply_text;
      TextView replyText = ViewBindings.findChildViewById(rootView, id);
      if (replyText == null) {
        break missingId;
      }

      return new ChatMessageReplyBlockBinding((QuoteLinearLayout) rootView, replyMedia, replyName,
          replyText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
