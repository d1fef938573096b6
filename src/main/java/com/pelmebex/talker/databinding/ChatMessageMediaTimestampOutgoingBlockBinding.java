/*
 * Holds typed references to the five child views of the outgoing media timestamp layout, so
 * callers look them up once. Both inflate overloads create the layout and hand its root to bind.
 * bind checks each required child in a fixed order and then either builds an instance or throws an
 * error naming the first ID it could not find. The root must be a LinearLayout, because bind casts
 * it to that type.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ChatMessageMediaTimestampOutgoingBlockBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView deliveryState;

  @NonNull
  public final TextView isEdited;

  @NonNull
  public final ImageView pinnedState;

  @NonNull
  public final ProgressBar sendingIndicator;

  @NonNull
  public final TextView time;

  private ChatMessageMediaTimestampOutgoingBlockBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView deliveryState, @NonNull TextView isEdited,
      @NonNull ImageView pinnedState, @NonNull ProgressBar sendingIndicator,
      @NonNull TextView time) {
    this.rootView = rootView;
    this.deliveryState = deliveryState;
    this.isEdited = isEdited;
    this.pinnedState = pinnedState;
    this.sendingIndicator = sendingIndicator;
    this.time = time;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatMessageMediaTimestampOutgoingBlockBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatMessageMediaTimestampOutgoingBlockBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while forcing attach to false lets the inflater build layout params that suit
    // that parent. The attach is then done by hand, only when it is asked for. A true
    // attachToParent therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.chat_message_media_timestamp_outgoing_block, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatMessageMediaTimestampOutgoingBlockBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its resource ID in id, so a break out of this block leaves id
    // holding the first child that was not found. Because the lookups run in the listed order,
    // that order decides which name the error reports.
    missingId: {
      id = R.id.delivery_state;
      ImageView deliveryState = ViewBindings.findChildViewById(rootView, id);
      if (deliveryState == null) {
        break missingId;
      }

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

      id = R.id.sending_indicator;
      ProgressBar sendingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (sendingIndicator == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      return new ChatMessageMediaTimestampOutgoingBlockBinding((LinearLayout) rootView,
          deliveryState, isEdited, pinnedState, sendingIndicator, time);
    }
    // Turns the failing numeric ID into its resource name for the message. For example, a layout
    // that lacks only the time view reaches this line with id equal to R.id.time, and the message
    // ends with that view's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
