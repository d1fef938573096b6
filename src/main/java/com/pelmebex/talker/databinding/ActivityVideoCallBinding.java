/*
 * Binds the video call screen layout to typed fields. inflate builds the tree from
 * R.layout.activity_video_call and passes its root to bind. bind resolves seventeen child views by
 * id, casts the root to FrameLayout and hands them all to the private constructor. bind throws at
 * the first id that resolves to nothing, so any instance has every field set, and the final fields
 * never change afterwards.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;
import com.pelmebex.talker.main.details.videocalls.ToastStackView;

public final class ActivityVideoCallBinding implements ViewBinding {
  /**
   * Exposed only through getRoot. The layout root must be a FrameLayout for the cast in bind to
   * succeed.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView badgeUnread;

  @NonNull
  public final LinearLayout bottomToolbar;

  /**
   * drop, handUp, menu, muteCamera and muteMic are all AppCompatImageButton. The layout must
   * supply that class or a subclass under each id, or bind throws ClassCastException.
   */
  @NonNull
  public final AppCompatImageButton drop;

  @NonNull
  public final RecyclerView grid;

  @NonNull
  public final AppCompatImageButton handUp;

  @NonNull
  public final AppCompatImageButton menu;

  @NonNull
  public final AppCompatImageButton muteCamera;

  @NonNull
  public final AppCompatImageButton muteMic;

  @NonNull
  public final TextView myMicMuted;

  @NonNull
  public final LinearLayout participants;

  @NonNull
  public final FrameLayout primaryVideo;

  @NonNull
  public final ImageView recordingBadge;

  @NonNull
  public final TextView recordingLabel;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  /**
   * ToastStackView comes from com.pelmebex.talker.main.details.videocalls, so the layout must
   * declare that class, or a subclass, under R.id.toasts.
   */
  @NonNull
  public final ToastStackView toasts;

  /**
   * As in the storage cleanup binding, this is androidx.appcompat's Toolbar, not the ellevio one.
   */
  @NonNull
  public final Toolbar toolbar;

  /**
   * Only bind calls this. Parameters repeat types (five AppCompatImageButtons, five TextViews, two
   * LinearLayouts, two FrameLayouts), so a swapped argument would compile and bind a view to the
   * wrong field.
   */
  private ActivityVideoCallBinding(@NonNull FrameLayout rootView, @NonNull TextView badgeUnread,
      @NonNull LinearLayout bottomToolbar, @NonNull AppCompatImageButton drop,
      @NonNull RecyclerView grid, @NonNull AppCompatImageButton handUp,
      @NonNull AppCompatImageButton menu, @NonNull AppCompatImageButton muteCamera,
      @NonNull AppCompatImageButton muteMic, @NonNull TextView myMicMuted,
      @NonNull LinearLayout participants, @NonNull FrameLayout primaryVideo,
      @NonNull ImageView recordingBadge, @NonNull TextView recordingLabel,
      @NonNull TextView subtitle, @NonNull TextView title, @NonNull ToastStackView toasts,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.badgeUnread = badgeUnread;
    this.bottomToolbar = bottomToolbar;
    this.drop = drop;
    this.grid = grid;
    this.handUp = handUp;
    this.menu = menu;
    this.muteCamera = muteCamera;
    this.muteMic = muteMic;
    this.myMicMuted = myMicMuted;
    this.participants = participants;
    this.primaryVideo = primaryVideo;
    this.recordingBadge = recordingBadge;
    this.recordingLabel = recordingLabel;
    this.subtitle = subtitle;
    this.title = title;
    this.toasts = toasts;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoCallBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no parent-derived layout params and is not attached;
    // the caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, because attaching would make it return the parent rather than
    // the layout root that bind needs. parent is passed only for its layout params.
    View root = inflater.inflate(R.layout.activity_video_call, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true; otherwise this throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoCallBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so when a null result breaks out of this labelled block, id
    // still names the missing view.
    missingId: {
      id = R.id.badgeUnread;
      TextView badgeUnread = ViewBindings.findChildViewById(rootView, id);
      if (badgeUnread == null) {
        break missingId;
      }

      id = R.id.bottomToolbar;
      LinearLayout bottomToolbar = ViewBindings.findChildViewById(rootView, id);
      if (bottomToolbar == null) {
        break missingId;
      }

      id = R.id.drop;
      AppCompatImageButton drop = ViewBindings.findChildViewById(rootView, id);
      if (drop == null) {
        break missingId;
      }

      id = R.id.grid;
      RecyclerView grid = ViewBindings.findChildViewById(rootView, id);
      if (grid == null) {
        break missingId;
      }

      id = R.id.handUp;
      AppCompatImageButton handUp = ViewBindings.findChildViewById(rootView, id);
      if (handUp == null) {
        break missingId;
      }

      id = R.id.menu;
      AppCompatImageButton menu = ViewBindings.findChildViewById(rootView, id);
      if (menu == null) {
        break missingId;
      }

      id = R.id.muteCamera;
      AppCompatImageButton muteCamera = ViewBindings.findChildViewById(rootView, id);
      if (muteCamera == null) {
        break missingId;
      }

      id = R.id.muteMic;
      AppCompatImageButton muteMic = ViewBindings.findChildViewById(rootView, id);
      if (muteMic == null) {
        break missingId;
      }

      id = R.id.myMicMuted;
      TextView myMicMuted = ViewBindings.findChildViewById(rootView, id);
      if (myMicMuted == null) {
        break missingId;
      }

      id = R.id.participants;
      LinearLayout participants = ViewBindings.findChildViewById(rootView, id);
      if (participants == null) {
        break missingId;
      }

      id = R.id.primaryVideo;
      FrameLayout primaryVideo = ViewBindings.findChildViewById(rootView, id);
      if (primaryVideo == null) {
        break missingId;
      }

      id = R.id.recordingBadge;
      ImageView recordingBadge = ViewBindings.findChildViewById(rootView, id);
      if (recordingBadge == null) {
        break missingId;
      }

      id = R.id.recordingLabel;
      TextView recordingLabel = ViewBindings.findChildViewById(rootView, id);
      if (recordingLabel == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toasts;
      ToastStackView toasts = ViewBindings.findChildViewById(rootView, id);
      if (toasts == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after all seventeen lookups succeed, so a missing view is reported before a
      // root that is not a FrameLayout can fail this cast.
      return new ActivityVideoCallBinding((FrameLayout) rootView, badgeUnread, bottomToolbar, drop,
          grid, handUp, menu, muteCamera, muteMic, myMicMuted, participants, primaryVideo,
          recordingBadge, recordingLabel, subtitle, title, toasts, toolbar);
    }
    // Example: with every view present except R.id.toasts, the first fifteen lookups pass and
    // toolbar is never checked. id holds R.id.toasts, and the message names it in the form
    // <package>:id/toasts.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
