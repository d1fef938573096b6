/*
 * Binds the view tree of an incoming voice message layout to final fields pointing at its child
 * views, among them an avatar, a progress button, a seek bar and a time label. Both inflate
 * methods finish in bind, which also accepts a root inflated elsewhere. bind looks up nine
 * children in a fixed order and throws on the first missing one, so no field of a returned binding
 * is null. The root must be a SwipeLayout, and the rootView and swipeLayout fields both refer to
 * it.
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

import ellevio.ui.avatar.MaterialAvatarView;
import ellevio.ui.elements.CircularProgressButton;
import ellevio.ui.elements.SmoothSeekBar;
import ellevio.ui.elements.SwipeLayout;
import ellevio.ui.elements.TintedLinearLayout;

public final class ViewChatVoiceMessageIncomingBinding implements ViewBinding {
  /**
   * Private and exposed through getRoot, which returns it typed as SwipeLayout.
   */
  @NonNull
  private final SwipeLayout rootView;

  @NonNull
  public final ImageView actionIcon;

  @NonNull
  public final MaterialAvatarView avatar;

  @NonNull
  public final LinearLayout bubble;

  @NonNull
  public final TintedLinearLayout dragItem;

  @NonNull
  public final TextView name;

  @NonNull
  public final CircularProgressButton progressIndicator;

  @NonNull
  public final ImageView rightView;

  /**
   * The same object as rootView, because bind casts the root instead of searching by id.
   */
  @NonNull
  public final SwipeLayout swipeLayout;

  @NonNull
  public final SmoothSeekBar trackProgress;

  @NonNull
  public final TextView trackTime;

  /**
   * Private, so instances only come from bind after all nine lookups have succeeded; it only
   * stores references.
   */
  private ViewChatVoiceMessageIncomingBinding(@NonNull SwipeLayout rootView,
      @NonNull ImageView actionIcon, @NonNull MaterialAvatarView avatar,
      @NonNull LinearLayout bubble, @NonNull TintedLinearLayout dragItem, @NonNull TextView name,
      @NonNull CircularProgressButton progressIndicator, @NonNull ImageView rightView,
      @NonNull SwipeLayout swipeLayout, @NonNull SmoothSeekBar trackProgress,
      @NonNull TextView trackTime) {
    this.rootView = rootView;
    this.actionIcon = actionIcon;
    this.avatar = avatar;
    this.bubble = bubble;
    this.dragItem = dragItem;
    this.name = name;
    this.progressIndicator = progressIndicator;
    this.rightView = rightView;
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
  public static ViewChatVoiceMessageIncomingBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the root carries no parent layout params until the caller
    // adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatVoiceMessageIncomingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is always false in this call, so the parent only supplies layout params; the
    // branch below does the adding.
    View root = inflater.inflate(R.layout.view_chat_voice_message_incoming, parent, false);
    // With attachToParent true and a null parent, addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatVoiceMessageIncomingBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it names the first missing view;
    // with actionIcon through name found but progressIndicator absent, it is
    // R.id.progressIndicator.
    int id;
    // Any failed lookup breaks to the error path after this block, skipping the later lookups.
    missingId: {
      id = R.id.actionIcon;
      ImageView actionIcon = ViewBindings.findChildViewById(rootView, id);
      if (actionIcon == null) {
        break missingId;
      }

      id = R.id.avatar;
      MaterialAvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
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

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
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

      // Leaves id unchanged, so a missing trackProgress is still reported under its own id; a root
      // of another type throws ClassCastException here, before trackProgress and trackTime are
      // checked.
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

      // Reached only when every lookup above returned a view.
      return new ViewChatVoiceMessageIncomingBinding((SwipeLayout) rootView, actionIcon, avatar,
          bubble, dragItem, name, progressIndicator, rightView, swipeLayout, trackProgress,
          trackTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix followed by the full resource name of the absent view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
