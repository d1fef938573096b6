/*
 * Binds the view tree of an outgoing voice message layout to final fields pointing at its child
 * views, among them a progress button, a sending_failed image, a seek bar and a time label. Both
 * inflate methods finish in bind, which also accepts a root inflated elsewhere. bind looks up
 * eight children in a fixed order and throws on the first missing one, so no field of a returned
 * binding is null. The root must be a SwipeLayout, held by both rootView and swipeLayout.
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

import ellevio.ui.elements.CircularProgressButton;
import ellevio.ui.elements.SmoothSeekBar;
import ellevio.ui.elements.SwipeLayout;
import ellevio.ui.elements.TintedLinearLayout;

public final class ViewChatVoiceMessageOutgoingBinding implements ViewBinding {
  @NonNull
  private final SwipeLayout rootView;

  @NonNull
  public final ImageView actionIcon;

  @NonNull
  public final LinearLayout bubble;

  @NonNull
  public final TintedLinearLayout dragItem;

  @NonNull
  public final CircularProgressButton progressIndicator;

  @NonNull
  public final ImageView rightView;

  @NonNull
  public final ImageView sendingFailed;

  /**
   * The same object as rootView; bind casts the root rather than looking this up.
   */
  @NonNull
  public final SwipeLayout swipeLayout;

  @NonNull
  public final SmoothSeekBar trackProgress;

  @NonNull
  public final TextView trackTime;

  /**
   * Private, so only bind creates instances, once all eight lookups have passed; nothing is
   * checked here.
   */
  private ViewChatVoiceMessageOutgoingBinding(@NonNull SwipeLayout rootView,
      @NonNull ImageView actionIcon, @NonNull LinearLayout bubble,
      @NonNull TintedLinearLayout dragItem,
      @NonNull CircularProgressButton progressIndicator, @NonNull ImageView rightView,
      @NonNull ImageView sendingFailed, @NonNull SwipeLayout swipeLayout,
      @NonNull SmoothSeekBar trackProgress, @NonNull TextView trackTime) {
    this.rootView = rootView;
    this.actionIcon = actionIcon;
    this.bubble = bubble;
    this.dragItem = dragItem;
    this.progressIndicator = progressIndicator;
    this.rightView = rightView;
    this.sendingFailed = sendingFailed;
    this.swipeLayout = swipeLayout;
    this.trackProgress = trackProgress;
    this.trackTime = trackTime;
  }

  @Override
  @NonNull
  public SwipeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatVoiceMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the caller must add the returned root to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatVoiceMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params, since attaching is always false here; the branch
    // below adds the root, and a true flag with a null parent throws a NullPointerException at
    // addView.
    View root = inflater.inflate(R.layout.view_chat_voice_message_outgoing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatVoiceMessageOutgoingBinding bind(@NonNull View rootView) {
    // After a break this holds the id of the first failed lookup; with actionIcon through
    // sending_failed found and trackProgress absent, it is R.id.trackProgress.
    int id;
    // Each failed lookup leaves this labeled block for the error path, so the return inside runs
    // only when all eight lookups succeed.
    missingId: {
      id = R.id.actionIcon;
      ImageView actionIcon = ViewBindings.findChildViewById(rootView, id);
      if (actionIcon == null) {
        break missingId;
      }

      id = R.id.bubble;
      LinearLayout bubble = ViewBindings.findChildViewById(rootView, id);
      if (bubble == null) {
        break missingId;
      }

      id = R.id.drag_item;
      TintedLinearLayout dragItem = ViewBindings.findChildViewById(rootView, id);
      if (dragItem == null) {
        break missingId;
      }

      id = R.id.progressIndicator;
      CircularProgressButton progressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      id = R.id.right_view;
      ImageView rightView = ViewBindings.findChildViewById(rootView, id);
      if (rightView == null) {
        break missingId;
      }

      id = R.id.sending_failed;
      ImageView sendingFailed = ViewBindings.findChildViewById(rootView, id);
      if (sendingFailed == null) {
        break missingId;
      }

      // No lookup and no change to id; a root that is not a SwipeLayout throws ClassCastException
      // here, before trackProgress and trackTime are checked.
      SwipeLayout swipeLayout = (SwipeLayout) rootView;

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

      // Both rootView and swipeLayout receive the same root object.
      return new ViewChatVoiceMessageOutgoingBinding((SwipeLayout) rootView, actionIcon, bubble,
          dragItem, progressIndicator, rightView, sendingFailed, swipeLayout, trackProgress,
          trackTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message reads like "Missing required view with ID: com.pelmebex.talker:id/trackTime".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
