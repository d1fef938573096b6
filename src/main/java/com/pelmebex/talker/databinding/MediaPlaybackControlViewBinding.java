/*
 * Holds typed references to the views of the media_playback_control_view layout: the play/pause
 * button, the position and duration text, the DefaultTimeBar and the frames around them. Callers
 * get an instance either from one of the inflate methods or by passing an inflated view to bind;
 * both paths end in bind. bind looks up each required child in a fixed order and stops at the
 * first one that is absent, throwing an exception. Otherwise it builds the instance through the
 * private constructor. The root view also serves as exoController, so getRoot() and that field
 * return the same object.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.DefaultTimeBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class MediaPlaybackControlViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout exoController;

  @NonNull
  public final TextView exoDuration;

  @NonNull
  public final ImageButton exoPlayPause;

  @NonNull
  public final TextView exoPosition;

  @NonNull
  public final DefaultTimeBar exoProgress;

  @NonNull
  public final FrameLayout exoTimeBar;

  @NonNull
  public final LinearLayout exoTimeBarInner;

  /**
   * Private, so instances only come from bind, which calls this only after every lookup has
   * returned a non-null view.
   */
  private MediaPlaybackControlViewBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout exoController, @NonNull TextView exoDuration,
      @NonNull ImageButton exoPlayPause, @NonNull TextView exoPosition,
      @NonNull DefaultTimeBar exoProgress, @NonNull FrameLayout exoTimeBar,
      @NonNull LinearLayout exoTimeBarInner) {
    this.rootView = rootView;
    this.exoController = exoController;
    this.exoDuration = exoDuration;
    this.exoPlayPause = exoPlayPause;
    this.exoPosition = exoPosition;
    this.exoProgress = exoProgress;
    this.exoTimeBar = exoTimeBar;
    this.exoTimeBarInner = exoTimeBarInner;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MediaPlaybackControlViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the inflated root is not given layout parameters by any container and
    // is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MediaPlaybackControlViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and attaches afterwards. The parent still supplies
    // layout parameters, and bind receives the inflated root itself rather than the parent, which
    // LayoutInflater returns when it attaches.
    View root = inflater.inflate(R.layout.media_playback_control_view, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MediaPlaybackControlViewBinding bind(@NonNull View rootView) {
    // id is set before each lookup so that, when the labeled block is left early, it still holds
    // the id of the view that was not found.
    int id;
    missingId: {
      // The root is the exoController view, so it is cast rather than searched for among the
      // children; a root of any other type throws ClassCastException here.
      FrameLayout exoController = (FrameLayout) rootView;

      id = R.id.exo_duration;
      TextView exoDuration = ViewBindings.findChildViewById(rootView, id);
      if (exoDuration == null) {
        break missingId;
      }

      id = R.id.exo_play_pause;
      ImageButton exoPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (exoPlayPause == null) {
        break missingId;
      }

      id = R.id.exo_position;
      TextView exoPosition = ViewBindings.findChildViewById(rootView, id);
      if (exoPosition == null) {
        break missingId;
      }

      id = R.id.exo_progress;
      DefaultTimeBar exoProgress = ViewBindings.findChildViewById(rootView, id);
      if (exoProgress == null) {
        break missingId;
      }

      id = R.id.exo_time_bar;
      FrameLayout exoTimeBar = ViewBindings.findChildViewById(rootView, id);
      if (exoTimeBar == null) {
        break missingId;
      }

      id = R.id.exo_time_bar_inner;
      LinearLayout exoTimeBarInner = ViewBindings.findChildViewById(rootView, id);
      if (exoTimeBarInner == null) {
        break missingId;
      }

      // Reached only after all six lookups succeed; rootView is passed twice, once as the root and
      // once as exoController.
      return new MediaPlaybackControlViewBinding((FrameLayout) rootView, exoController,
          exoDuration, exoPlayPause, exoPosition, exoProgress, exoTimeBar, exoTimeBarInner);
    }
    // Example: if exo_duration and exo_play_pause are found but exo_position is not, id still
    // holds R.id.exo_position, and its resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
