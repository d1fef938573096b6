/*
 * Binds videocall_record_playback_control_view: a FrameLayout root, also exposed as exoController,
 * with duration and position TextViews, a play/pause ImageButton, a media3 DefaultTimeBar and two
 * containers for the time bar. Both inflate overloads produce a root and pass it to bind. bind
 * requires six children and throws NullPointerException naming the first one it cannot find.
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

public final class VideocallRecordPlaybackControlViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Same instance as rootView, so getRoot and this field return the same FrameLayout.
   */
  @NonNull
  public final FrameLayout exoController;

  @NonNull
  public final TextView exoDuration;

  @NonNull
  public final ImageButton exoPlayPause;

  @NonNull
  public final TextView exoPosition;

  /**
   * The exo_progress view must be a DefaultTimeBar or a subclass. Another class with that id makes
   * the assignment in bind throw ClassCastException.
   */
  @NonNull
  public final DefaultTimeBar exoProgress;

  @NonNull
  public final FrameLayout exoTimeBar;

  @NonNull
  public final LinearLayout exoTimeBarInner;

  private VideocallRecordPlaybackControlViewBinding(@NonNull FrameLayout rootView,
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
  public static VideocallRecordPlaybackControlViewBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VideocallRecordPlaybackControlViewBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false, so the parent only supplies layout params. When
    // attachToParent is true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.videocall_record_playback_control_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VideocallRecordPlaybackControlViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Taken from the root before any lookup, because findChildViewById searches only below the
      // root. A root that is not a FrameLayout therefore throws ClassCastException before any id
      // is checked.
      FrameLayout exoController = (FrameLayout) rootView;

      // Lookups run in this order and stop at the first null, so if exo_duration and exo_progress
      // are both absent the message names exo_duration.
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

      // exo_time_bar and exo_time_bar_inner are each searched from the root, so bind does not
      // check that one is nested in the other.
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

      return new VideocallRecordPlaybackControlViewBinding((FrameLayout) rootView, exoController,
          exoDuration, exoPlayPause, exoPosition, exoProgress, exoTimeBar, exoTimeBarInner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
