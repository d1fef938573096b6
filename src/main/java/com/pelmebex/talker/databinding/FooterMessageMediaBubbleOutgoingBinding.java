/*
 * Binds the footer_message_media_bubble_outgoing layout, a LinearLayout root holding
 * delivery-state and pinned-state icons, a sending ProgressBar and a time label. inflate builds
 * the tree, and bind resolves the children in order, using the root itself as messageFooter. Any
 * missing child ends binding with a NullPointerException that names its resource, so all four
 * looked-up ids must stay in the layout.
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

public final class FooterMessageMediaBubbleOutgoingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView deliveryState;

  /**
   * Points at the same LinearLayout as rootView, since the footer is the layout's root.
   */
  @NonNull
  public final LinearLayout messageFooter;

  @NonNull
  public final ImageView pinnedState;

  @NonNull
  public final ProgressBar sendingIndicator;

  @NonNull
  public final TextView time;

  private FooterMessageMediaBubbleOutgoingBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView deliveryState, @NonNull LinearLayout messageFooter,
      @NonNull ImageView pinnedState, @NonNull ProgressBar sendingIndicator,
      @NonNull TextView time) {
    this.rootView = rootView;
    this.deliveryState = deliveryState;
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
  public static FooterMessageMediaBubbleOutgoingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FooterMessageMediaBubbleOutgoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, the parent must be non-null, because the view is attached through
    // addView rather than by the inflater.
    View root = inflater.inflate(R.layout.footer_message_media_bubble_outgoing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FooterMessageMediaBubbleOutgoingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.delivery_state;
      ImageView deliveryState = ViewBindings.findChildViewById(rootView, id);
      if (deliveryState == null) {
        break missingId;
      }

      // Taken by cast because the footer is the root; the delivery_state lookup before it has
      // already passed.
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

      return new FooterMessageMediaBubbleOutgoingBinding((LinearLayout) rootView, deliveryState,
          messageFooter, pinnedState, sendingIndicator, time);
    }
    // For example, a layout lacking sending_indicator reaches here with id set to
    // R.id.sending_indicator, after delivery_state and pinned_state were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
