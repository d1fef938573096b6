/*
 * Wraps the views of the chat_message_contact_block layout, a FrameLayout root holding two
 * TextViews and an ImageView, and exposes them as final fields. Both inflate overloads inflate the
 * layout and pass it to bind, which looks up each child by id and either builds the holder or
 * throws. The constructor is private, so instances come only from these static methods.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ChatMessageContactBlockBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView contactFirstName;

  @NonNull
  public final TextView contactLastName;

  @NonNull
  public final ImageView fileTypeIcon;

  private ChatMessageContactBlockBinding(@NonNull FrameLayout rootView,
      @NonNull TextView contactFirstName, @NonNull TextView contactLastName,
      @NonNull ImageView fileTypeIcon) {
    this.rootView = rootView;
    this.contactFirstName = contactFirstName;
    this.contactLastName = contactLastName;
    this.fileTypeIcon = fileTypeIcon;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatMessageContactBlockBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a parent and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatMessageContactBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so a non-null parent only supplies layout params.
    // Attaching is done by hand below, so a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.chat_message_contact_block, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatMessageContactBlockBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message.
    int id;
    // Lookups run in field order, so the first absent child decides the message. For example, a
    // layout missing contact_last_name throws naming that id, even if file_type_icon is absent
    // too.
    missingId: {
      id = R.id.contact_first_name;
      TextView contactFirstName = ViewBindings.findChildViewById(rootView, id);
      if (contactFirstName == null) {
        break missingId;
      }

      id = R.id.contact_last_name;
      TextView contactLastName = ViewBindings.findChildViewById(rootView, id);
      if (contactLastName == null) {
        break missingId;
      }

      id = R.id.file_type_icon;
      ImageView fileTypeIcon = ViewBindings.findChildViewById(rootView, id);
      if (fileTypeIcon == null) {
        break missingId;
      }

      // The cast requires the bound view to be a FrameLayout; any other root type throws
      // ClassCastException.
      return new ChatMessageContactBlockBinding((FrameLayout) rootView, contactFirstName,
          contactLastName, fileTypeIcon);
    }
    // getResourceName turns the int id into its package:type/entry name, which makes the message
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
