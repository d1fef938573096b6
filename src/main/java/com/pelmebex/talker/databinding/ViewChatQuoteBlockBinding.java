/*
 * Binds a quote block that shows a replied-to name and text inside a QuoteLinearLayout. inflate
 * places the layout's views straight into the caller's parent and binds against that parent, so
 * quoteBlock is a child of the parent, not the root.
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

import ellevio.ui.elements.QuoteLinearLayout;

public final class ViewChatQuoteBlockBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final QuoteLinearLayout quoteBlock;

  @NonNull
  public final TextView replyName;

  @NonNull
  public final TextView replyText;

  private ViewChatQuoteBlockBinding(@NonNull View rootView,
      @NonNull QuoteLinearLayout quoteBlock, @NonNull TextView replyName,
      @NonNull TextView replyText) {
    this.rootView = rootView;
    this.quoteBlock = quoteBlock;
    this.replyName = replyName;
    this.replyText = replyText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatQuoteBlockBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The parent is mandatory here because it both receives the inflated views and becomes the
    // binding root.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.view_chat_quote_block, parent);
    // The views must already be in parent before bind runs, since bind searches only beneath the
    // view it is given.
    return bind(parent);
  }

  @NonNull
  public static ViewChatQuoteBlockBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // quote_block is checked first, then reply_name, then reply_text. A missing one ends the
      // block with id naming it.
      id = R.id.quote_block;
      QuoteLinearLayout quoteBlock = ViewBindings.findChildViewById(rootView, id);
      if (quoteBlock == null) {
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

      return new ViewChatQuoteBlockBinding(rootView, quoteBlock, replyName, replyText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
