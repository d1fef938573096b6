/*
 * Binds a LinearLayout row with four TextViews, an ImageView and a nested LinearLayout named
 * selector. inflate builds it from R.layout.view_chat_list_found_message and hands it to bind.
 * bind resolves the six children by ID in a fixed order and throws on the first missing one. It
 * then casts the root to LinearLayout before calling the private constructor. Because all fields
 * are final, one binding stays tied to the tree it was bound from.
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

public final class ViewChatListFoundMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView lastAuthor;

  @NonNull
  public final ImageView lastIcon;

  @NonNull
  public final TextView lastText;

  @NonNull
  public final TextView name;

  /**
   * A child found by ID, distinct from the root even though both are LinearLayouts, since the
   * search never matches the root.
   */
  @NonNull
  public final LinearLayout selector;

  @NonNull
  public final TextView time;

  /**
   * Private, so instances come only from bind, after every view has passed its null check.
   */
  private ViewChatListFoundMessageBinding(@NonNull LinearLayout rootView,
      @NonNull TextView lastAuthor, @NonNull ImageView lastIcon, @NonNull TextView lastText,
      @NonNull TextView name, @NonNull LinearLayout selector, @NonNull TextView time) {
    this.rootView = rootView;
    this.lastAuthor = lastAuthor;
    this.lastIcon = lastIcon;
    this.lastText = lastText;
    this.name = name;
    this.selector = selector;
    this.time = time;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatListFoundMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment, so the inflater builds no container LayoutParams for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatListFoundMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the inflated root because attach is false. Attaching is done by addView and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.view_chat_list_found_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatListFoundMessageBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so a break carries the failed ID out. Example: with
    // last_icon missing, the lookups stop after last_author and the message names last_icon.
    missingId: {
      id = R.id.last_author;
      // findChildViewById returns null when rootView is not a ViewGroup, so such a root fails on
      // last_author.
      TextView lastAuthor = ViewBindings.findChildViewById(rootView, id);
      if (lastAuthor == null) {
        break missingId;
      }

      id = R.id.last_icon;
      ImageView lastIcon = ViewBindings.findChildViewById(rootView, id);
      if (lastIcon == null) {
        break missingId;
      }

      id = R.id.last_text;
      TextView lastText = ViewBindings.findChildViewById(rootView, id);
      if (lastText == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.selector;
      LinearLayout selector = ViewBindings.findChildViewById(rootView, id);
      if (selector == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here.
      return new ViewChatListFoundMessageBinding((LinearLayout) rootView, lastAuthor, lastIcon,
          lastText, name, selector, time);
    }
    // getResourceName expands the ID for the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
