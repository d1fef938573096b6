/*
 * Binds the text message block layout, whose views are placed directly into an existing parent
 * rather than under a root of their own. inflate adds the layout's views to parent and then binds
 * parent itself, so getRoot returns the container passed in. The six fields are that container's
 * descendants: the link block with its title, description and preview image, the expander and the
 * message text. Each id must be present, or bind throws naming the first one missing.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.AutoLinksTextView;
import ellevio.ui.elements.BezelImageView;
import ellevio.ui.elements.QuoteLinearLayout;

public final class ViewTextMessageBlockBinding implements ViewBinding {
  /**
   * Typed only as View because the root is whatever container the layout was inflated into, not a
   * view from the layout itself.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final QuoteLinearLayout linkBlock;

  @NonNull
  public final TextView linkDescription;

  @NonNull
  public final BezelImageView linkPreview;

  @NonNull
  public final TextView linkTitle;

  @NonNull
  public final TextView messageExpander;

  @NonNull
  public final AutoLinksTextView messageText;

  private ViewTextMessageBlockBinding(@NonNull View rootView,
      @NonNull QuoteLinearLayout linkBlock, @NonNull TextView linkDescription,
      @NonNull BezelImageView linkPreview, @NonNull TextView linkTitle,
      @NonNull TextView messageExpander, @NonNull AutoLinksTextView messageText) {
    this.rootView = rootView;
    this.linkBlock = linkBlock;
    this.linkDescription = linkDescription;
    this.linkPreview = linkPreview;
    this.linkTitle = linkTitle;
    this.messageExpander = messageExpander;
    this.messageText = messageText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTextMessageBlockBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The parent is required because there is nothing else to add the layout's views to; a null
    // argument fails here with the message "parent", before any inflation.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument form attaches to parent, so after this call the views live inside parent
    // and bind searches there. Calling this twice on the same parent adds a second set of views.
    inflater.inflate(R.layout.view_text_message_block, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewTextMessageBlockBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in the order link_block, link_description, link_preview, link_title,
      // message_expander, message_text. The first null ends the search, so only that id is
      // reported even when later ones are absent too.
      id = R.id.link_block;
      QuoteLinearLayout linkBlock = ViewBindings.findChildViewById(rootView, id);
      if (linkBlock == null) {
        break missingId;
      }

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

      return new ViewTextMessageBlockBinding(rootView, linkBlock, linkDescription, linkPreview,
          linkTitle, messageExpander, messageText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
