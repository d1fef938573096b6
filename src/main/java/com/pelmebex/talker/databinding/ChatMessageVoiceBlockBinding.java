/*
 * Wraps the voice message block layout: an action icon, a circular progress button, a seek bar and
 * a time label under a FrameLayout root. Either inflate overload ends in bind. bind looks up the
 * four children in a fixed order and builds the binding only if all of them exist; otherwise it
 * throws with the resource name of the first one missing.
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

import ellevio.ui.elements.CircularProgressButton;
import ellevio.ui.elements.SmoothSeekBar;

public final class ChatMessageVoiceBlockBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView actionIcon;

  @NonNull
  public final CircularProgressButton progressIndicator;

  @NonNull
  public final SmoothSeekBar trackProgress;

  @NonNull
  public final TextView trackTime;

  private ChatMessageVoiceBlockBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView actionIcon, @NonNull CircularProgressButton progressIndicator,
      @NonNull SmoothSeekBar trackProgress, @NonNull TextView trackTime) {
    this.rootView = rootView;
    this.actionIcon = actionIcon;
    this.progressIndicator = progressIndicator;
    this.trackProgress = trackProgress;
    this.trackTime = trackTime;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatMessageVoiceBlockBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, inflation has no ViewGroup from which to build LayoutParams, so the root's
    // layout attributes are not applied until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatMessageVoiceBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.chat_message_voice_block, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatMessageVoiceBlockBinding bind(@NonNull View rootView) {
    int id;
    // Example: if actionIcon and progressIndicator are found but trackProgress is not, id still
    // equals R.id.trackProgress when the block exits, and trackTime is never searched.
    missingId: {
      id = R.id.actionIcon;
      ImageView actionIcon = ViewBindings.findChildViewById(rootView, id);
      if (actionIcon == null) {
        break missingId;
      }

      id = R.id.progressIndicator;
      CircularProgressButton progressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      id = R.id.trackProgress;
      SmoothSeekBar trackProgress = ViewBindings.findChildViewById(rootView, id);
      if (trackProgress == null) {
        break missingId;
      }

      id = R.id.trackTime;
      TextView trackTime = ViewBindings.findChildViewById(rootView, id);
      if (trackTime == null) {
        break missingId;
      }

      // The root must be a FrameLayout; any other root type throws ClassCastException here, even
      // after all four children were found.
      return new ChatMessageVoiceBlockBinding((FrameLayout) rootView, actionIcon,
          progressIndicator, trackProgress, trackTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
