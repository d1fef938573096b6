/*
 * Binds the footer_message_bubble_outgoing layout: a LinearLayout root holding delivery-state and
 * pinned-state icons, an edited label, a sending ProgressBar and a time label. Either inflate
 * overload produces the tree and passes it to bind, which resolves each child in turn and reuses
 * the root as messageFooter. The first child that cannot be found ends binding with a
 * NullPointerException whose message carries that child's resource name, so the layout must keep
 * all five ids.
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

public final class FooterMessageBubbleOutgoingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView deliveryState;

  @NonNull
  public final TextView isEdited;

  /**
   * Refers to the root itself, not a separate child, so it is the same view that getRoot returns.
   */
  @NonNull
  public final LinearLayout messageFooter;

  @NonNull
  public final ImageView pinnedState;

  @NonNull
  public final ProgressBar sendingIndicator;

  @NonNull
  public final TextView time;

  private FooterMessageBubbleOutgoingBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView deliveryState, @NonNull TextView isEdited,
      @NonNull LinearLayout messageFooter, @NonNull ImageView pinnedState,
      @NonNull ProgressBar sendingIndicator, @NonNull TextView time) {
    this.rootView = rootView;
    this.deliveryState = deliveryState;
    this.isEdited = isEdited;
    this.messageFooter = messageFooter;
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
  public static FooterMessageBubbleOutgoingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FooterMessageBubbleOutgoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true requires a non-null parent for the addView below.
    View root = inflater.inflate(R.layout.footer_message_bubble_outgoing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FooterMessageBubbleOutgoingBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order, so if both sending_indicator and time are absent the message
    // names sending_indicator, the first one tried.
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

      // No lookup is needed because the footer is the root; a root that is not a LinearLayout
      // fails on this cast with ClassCastException before the remaining lookups run.
      LinearLayout messageFooter = (LinearLayout) rootView;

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

      return new FooterMessageBubbleOutgoingBinding((LinearLayout) rootView, deliveryState, isEdited,
          messageFooter, pinnedState, sendingIndicator, time);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
