/*
 * Holds the views of the chat_message_media_timestamp_incoming_block layout: two TextViews and an
 * ImageView under a LinearLayout root. inflate builds the tree and delegates to bind, which
 * resolves each child by id and throws a NullPointerException naming the first absent one.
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

public final class ChatMessageMediaTimestampIncomingBlockBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView isEdited;

  @NonNull
  public final ImageView pinnedState;

  @NonNull
  public final TextView time;

  private ChatMessageMediaTimestampIncomingBlockBinding(@NonNull LinearLayout rootView,
      @NonNull TextView isEdited, @NonNull ImageView pinnedState, @NonNull TextView time) {
    this.rootView = rootView;
    this.isEdited = isEdited;
    this.pinnedState = pinnedState;
    this.time = time;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatMessageMediaTimestampIncomingBlockBinding inflate(
      @NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the root comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatMessageMediaTimestampIncomingBlockBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation; when attachToParent is true, the parent must be non-null
    // for addView.
    View root = inflater.inflate(R.layout.chat_message_media_timestamp_incoming_block, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatMessageMediaTimestampIncomingBlockBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message.
    int id;
    // Checked in the order is_edited, pinned_state, time, so for a layout with only a time view
    // the error names is_edited.
    missingId: {
      id = R.id.is_edited;
      TextView isEdited = ViewBindings.findChildViewById(rootView, id);
      if (isEdited == null) {
        break missingId;
      }

      id = R.id.pinned_state;
      ImageView pinnedState = ViewBindings.findChildViewById(rootView, id);
      if (pinnedState == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or the cast throws ClassCastException.
      return new ChatMessageMediaTimestampIncomingBlockBinding((LinearLayout) rootView, isEdited,
          pinnedState, time);
    }
    // Turns the id into its package:id/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
