/*
 * Binds the chat_message_link_block layout, a QuoteLinearLayout root holding two TextViews and a
 * BezelImageView. inflate creates the tree and passes it to bind, which checks all three ids
 * before building the holder. It has the same root type as the forwarded block binding, plus a
 * preview image and a second text field.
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

import ellevio.ui.elements.BezelImageView;
import ellevio.ui.elements.QuoteLinearLayout;

public final class ChatMessageLinkBlockBinding implements ViewBinding {
  @NonNull
  private final QuoteLinearLayout rootView;

  @NonNull
  public final TextView linkDescription;

  @NonNull
  public final BezelImageView linkPreview;

  @NonNull
  public final TextView linkTitle;

  private ChatMessageLinkBlockBinding(@NonNull QuoteLinearLayout rootView,
      @NonNull TextView linkDescription, @NonNull BezelImageView linkPreview,
      @NonNull TextView linkTitle) {
    this.rootView = rootView;
    this.linkDescription = linkDescription;
    this.linkPreview = linkPreview;
    this.linkTitle = linkTitle;
  }

  @Override
  @NonNull
  public QuoteLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatMessageLinkBlockBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached root with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatMessageLinkBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false; attaching happens below and requires a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.chat_message_link_block, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatMessageLinkBlockBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message.
    int id;
    // Lookups go link_description, link_preview, link_title, so a layout lacking both the preview
    // and the title reports only link_preview.
    missingId: {
      id = R.id.link_description;
      TextView linkDescription = ViewBindings.findChildViewById(rootView, id);
      if (linkDescription == null) {
        break missingId;
      }

      id = R.id.link_preview;
      BezelImageView linkPreview = ViewBindings.findChildViewById(rootView, id);
      if (linkPreview == null) {
        break missingId;
      }

      id = R.id.link_title;
      TextView linkTitle = ViewBindings.findChildViewById(rootView, id);
      if (linkTitle == null) {
        break missingId;
      }

      // The root must be a QuoteLinearLayout, or the cast throws ClassCastException.
      return new ChatMessageLinkBlockBinding((QuoteLinearLayout) rootView, linkDescription,
          linkPreview, linkTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
