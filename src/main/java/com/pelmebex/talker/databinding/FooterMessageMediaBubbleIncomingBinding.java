/*
 * Binds the footer_message_media_bubble_incoming layout, a LinearLayout root with a pinned-state
 * icon and a time label; unlike the incoming text footer, it has no edited label. bind casts the
 * root into messageFooter, then looks up the two children and throws an exception naming the first
 * missing one.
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

public final class FooterMessageMediaBubbleIncomingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout messageFooter;

  @NonNull
  public final ImageView pinnedState;

  @NonNull
  public final TextView time;

  private FooterMessageMediaBubbleIncomingBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout messageFooter, @NonNull ImageView pinnedState, @NonNull TextView time) {
    this.rootView = rootView;
    this.messageFooter = messageFooter;
    this.pinnedState = pinnedState;
    this.time = time;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FooterMessageMediaBubbleIncomingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FooterMessageMediaBubbleIncomingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout parameters; attaching with a null parent fails at addView.
    View root = inflater.inflate(R.layout.footer_message_media_bubble_incoming, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FooterMessageMediaBubbleIncomingBinding bind(@NonNull View rootView) {
    int id;
    // id is first assigned inside the block, but every break follows an assignment, so the throw
    // never reads it unset.
    missingId: {
      // The root is the footer, so a cast replaces a lookup; a root that is not a LinearLayout
      // throws ClassCastException here.
      LinearLayout messageFooter = (LinearLayout) rootView;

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

      return new FooterMessageMediaBubbleIncomingBinding((LinearLayout) rootView, messageFooter,
          pinnedState, time);
    }
    // Converts the missing id, pinned_state or time, into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
