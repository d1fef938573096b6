/*
 * Wraps the reacted_contacts_header_item layout, a FrameLayout root that holds one
 * EmojiconTextView. The inflate methods and bind produce a binding that exposes that text view as
 * emoji, and bind throws if the layout lacks it.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;
import com.rockerhieu.emojicon.elements.EmojiconTextView;

public final class ReactedContactsHeaderItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final EmojiconTextView emoji;

  private ReactedContactsHeaderItemBinding(@NonNull FrameLayout rootView,
      @NonNull EmojiconTextView emoji) {
    this.rootView = rootView;
    this.emoji = emoji;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReactedContactsHeaderItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReactedContactsHeaderItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so bind gets the FrameLayout root; attaching, when requested, is done by
    // addView and needs a non-null parent.
    View root = inflater.inflate(R.layout.reacted_contacts_header_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReactedContactsHeaderItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The only child looked up; a failure here leaves id at R.id.emoji for the message.
      id = R.id.emoji;
      EmojiconTextView emoji = ViewBindings.findChildViewById(rootView, id);
      if (emoji == null) {
        break missingId;
      }

      // Casts the root to FrameLayout; a different root type throws ClassCastException.
      return new ReactedContactsHeaderItemBinding((FrameLayout) rootView, emoji);
    }
    // The message text is the fixed prefix joined with the id's resource name from
    // getResourceName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
