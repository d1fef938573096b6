/*
 * Binds the activity_videocall_record_player layout: a toolbar, a PlayerView, a play button image,
 * a progress frame with a CircularProgressButton indicator and status text, and an error TextView.
 * inflate creates the tree, and bind resolves the seven children in order, constructing the
 * binding only if all exist. getRoot returns the FrameLayout root. The binding only holds
 * references, so playback and visibility are left to the code that uses it.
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
import androidx.appcompat.widget.Toolbar;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.CircularProgressButton;

/**
 * Binding for activity_videocall_record_player.
 */
public final class ActivityVideocallRecordPlayerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * This is androidx.media3.ui.PlayerView, so the layout must declare that class for this ID. A
   * different view type fails the typed assignment in bind with a ClassCastException.
   */
  @NonNull
  public final PlayerView videoPlayer;

  @NonNull
  public final ImageView playButton;

  /**
   * progressFrame, progressIndicator and progressStatus are each found from the root, so bind does
   * not check that the indicator and status are inside the frame.
   */
  @NonNull
  public final FrameLayout progressFrame;

  @NonNull
  public final CircularProgressButton progressIndicator;

  @NonNull
  public final TextView progressStatus;

  @NonNull
  public final TextView error;

  private ActivityVideocallRecordPlayerBinding(@NonNull FrameLayout rootView, @NonNull Toolbar toolbar, @NonNull PlayerView videoPlayer, @NonNull ImageView playButton, @NonNull FrameLayout progressFrame, @NonNull CircularProgressButton progressIndicator, @NonNull TextView progressStatus, @NonNull TextView error) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.videoPlayer = videoPlayer;
    this.playButton = playButton;
    this.progressFrame = progressFrame;
    this.progressIndicator = progressIndicator;
    this.progressStatus = progressStatus;
    this.error = error;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideocallRecordPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideocallRecordPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by addView after inflation. A null parent is allowed only while
    // attachToParent is false.
    View root = inflater.inflate(R.layout.activity_videocall_record_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideocallRecordPlayerBinding bind(@NonNull View rootView) {
    int id;
    // Seven lookups in declaration order. The first null breaks out with id still holding its ID,
    // so an absent progress_status is reported even if error is absent too.
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.videoPlayer;
      PlayerView videoPlayer = ViewBindings.findChildViewById(rootView, id);
      if (videoPlayer == null) {
        break missingId;
      }

      id = R.id.play_button;
      ImageView playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.progress_frame;
      FrameLayout progressFrame = ViewBindings.findChildViewById(rootView, id);
      if (progressFrame == null) {
        break missingId;
      }

      id = R.id.progress_indicator;
      CircularProgressButton progressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      id = R.id.progress_status;
      TextView progressStatus = ViewBindings.findChildViewById(rootView, id);
      if (progressStatus == null) {
        break missingId;
      }

      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      return new ActivityVideocallRecordPlayerBinding((FrameLayout) rootView, toolbar, videoPlayer, playButton, progressFrame, progressIndicator, progressStatus, error);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
