/*
 * Binds the four views of a link block that are inflated directly into a caller-supplied parent.
 * inflate adds the layout's views to parent and then runs bind on parent itself, so the binding's
 * root is the caller's container rather than a view of its own. bind resolves each ID in order and
 * throws on the first missing one.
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

import ellevio.ui.elements.BezelImageView;
import ellevio.ui.elements.QuoteLinearLayout;

public final class ViewChatLinkBlockBinding implements ViewBinding {
  /**
   * Typed as plain View because it is whatever container the views were bound from.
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

  private ViewChatLinkBlockBinding(@NonNull View rootView, @NonNull QuoteLinearLayout linkBlock,
      @NonNull TextView linkDescription, @NonNull BezelImageView linkPreview,
      @NonNull TextView linkTitle) {
    this.rootView = rootView;
    this.linkBlock = linkBlock;
    this.linkDescription = linkDescription;
    this.linkPreview = linkPreview;
    this.linkTitle = linkTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatLinkBlockBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The @NonNull annotation is not enforced at runtime, so this check fails early, with the
    // message parent, before anything is inflated.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches to parent, so the views become descendants of parent and
    // are found by bind(parent).
    inflater.inflate(R.layout.view_chat_link_block, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewChatLinkBlockBinding bind(@NonNull View rootView) {
    int id;
    // id names the lookup in progress, so a break reports the first of the four IDs not found; a
    // root that is not a ViewGroup fails on link_block.
    missingId: {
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

      return new ViewChatLinkBlockBinding(rootView, linkBlock, linkDescription, linkPreview,
          linkTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
