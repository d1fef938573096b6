/*
 * Binds a link row in a chat media list, a LinearLayout root with six children: a preview image
 * and its text, a title, a description, a url and a menu icon. inflate produces the layout and
 * passes its root to bind. bind finds each child by id and builds the object only when all six
 * exist; otherwise it throws a NullPointerException naming the first missing id.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewChatMediaLinkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView menu;

  @NonNull
  public final ImageView preview;

  @NonNull
  public final TextView previewText;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView url;

  /**
   * Private and reached only from bind, so each field refers to a view that was found.
   */
  private ViewChatMediaLinkBinding(@NonNull LinearLayout rootView,
      @NonNull TextView description, @NonNull ImageView menu, @NonNull ImageView preview,
      @NonNull TextView previewText, @NonNull TextView title, @NonNull TextView url) {
    this.rootView = rootView;
    this.description = description;
    this.menu = menu;
    this.preview = preview;
    this.previewText = previewText;
    this.title = title;
    this.url = url;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatMediaLinkBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload leaves the row unattached, with no parent to derive layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatMediaLinkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned value as the link row root; attaching, if asked, happens next and
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.view_chat_media_link, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatMediaLinkBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error
    int id;
    // Lookups run in the order description, menu, preview, preview_text, title, url, and each step
    // sets id before searching so the throw below can report it.
    missingId: {
      id = R.id.description;
      // A view with this id but of a class other than TextView fails the assignment with
      // ClassCastException rather than a break.
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.menu;
      ImageView menu = ViewBindings.findChildViewById(rootView, id);
      if (menu == null) {
        break missingId;
      }

      id = R.id.preview;
      ImageView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.preview_text;
      TextView previewText = ViewBindings.findChildViewById(rootView, id);
      if (previewText == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.url;
      TextView url = ViewBindings.findChildViewById(rootView, id);
      if (url == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded; a non-LinearLayout root throws
      // ClassCastException here.
      return new ViewChatMediaLinkBinding((LinearLayout) rootView, description, menu, preview,
          previewText, title, url);
    }
    // The message names the first missing id in lookup order, for example
    // com.pelmebex.talker:id/description if that one is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
