/*
 * Binds the incoming video message layout, rooted in a SwipeLayout, to typed references for its
 * ten named children: avatar, bubble, drag item, file action button, frame, name block, play
 * button, preview, right view and duration text. inflate builds the tree from the layout resource
 * and passes the root to bind. bind resolves the children by id one at a time and throws on the
 * first one that is missing. swipeLayout and getRoot both return the root view, and the binding
 * keeps no other state.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.avatar.MaterialAvatarView;
import ellevio.ui.elements.BubbleTextLayout;
import ellevio.ui.elements.CircularProgressButton;
import ellevio.ui.elements.SwipeLayout;
import ellevio.ui.elements.TintedLinearLayout;

public final class ViewChatVideoMessageIncomingBinding implements ViewBinding {
  @NonNull
  private final SwipeLayout rootView;

  @NonNull
  public final MaterialAvatarView avatar;

  @NonNull
  public final BubbleTextLayout bubble;

  @NonNull
  public final TintedLinearLayout dragItem;

  @NonNull
  public final CircularProgressButton fileAction;

  @NonNull
  public final FrameLayout frame;

  @NonNull
  public final LinearLayout nameBlock;

  @NonNull
  public final ImageView playBtn;

  @NonNull
  public final ImageView preview;

  @NonNull
  public final ImageView rightView;

  @NonNull
  public final SwipeLayout swipeLayout;

  @NonNull
  public final TextView videoDuration;

  /**
   * Private: only bind builds instances, after every lookup has returned a view.
   */
  private ViewChatVideoMessageIncomingBinding(@NonNull SwipeLayout rootView,
      @NonNull MaterialAvatarView avatar, @NonNull BubbleTextLayout bubble,
      @NonNull TintedLinearLayout dragItem, @NonNull CircularProgressButton fileAction,
      @NonNull FrameLayout frame, @NonNull LinearLayout nameBlock, @NonNull ImageView playBtn,
      @NonNull ImageView preview, @NonNull ImageView rightView, @NonNull SwipeLayout swipeLayout,
      @NonNull TextView videoDuration) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.bubble = bubble;
    this.dragItem = dragItem;
    this.fileAction = fileAction;
    this.frame = frame;
    this.nameBlock = nameBlock;
    this.playBtn = playBtn;
    this.preview = preview;
    this.rightView = rightView;
    this.swipeLayout = swipeLayout;
    this.videoDuration = videoDuration;
  }

  @Override
  @NonNull
  public SwipeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatVideoMessageIncomingBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is detached and has no layout parameters from a container until a caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatVideoMessageIncomingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the parent only supplies layout parameters; the addView below
    // attaches the root and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.view_chat_video_message_incoming, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatVideoMessageIncomingBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id, which is reported in the exception below.
    int id;
    // Lookups follow field name order, from avatar through right_view, then the root cast, then
    // video_duration; the first null ends the sequence and its id is reported.
    missingId: {
      id = R.id.avatar;
      MaterialAvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.bubble;
      BubbleTextLayout bubble = ViewBindings.findChildViewById(rootView, id);
      if (bubble == null) {
        break missingId;
      }

      id = R.id.drag_item;
      TintedLinearLayout dragItem = ViewBindings.findChildViewById(rootView, id);
      if (dragItem == null) {
        break missingId;
      }

      id = R.id.file_action;
      CircularProgressButton fileAction = ViewBindings.findChildViewById(rootView, id);
      if (fileAction == null) {
        break missingId;
      }

      id = R.id.frame;
      FrameLayout frame = ViewBindings.findChildViewById(rootView, id);
      if (frame == null) {
        break missingId;
      }

      id = R.id.name_block;
      LinearLayout nameBlock = ViewBindings.findChildViewById(rootView, id);
      if (nameBlock == null) {
        break missingId;
      }

      id = R.id.play_btn;
      ImageView playBtn = ViewBindings.findChildViewById(rootView, id);
      if (playBtn == null) {
        break missingId;
      }

      id = R.id.preview;
      ImageView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.right_view;
      ImageView rightView = ViewBindings.findChildViewById(rootView, id);
      if (rightView == null) {
        break missingId;
      }

      // The cast comes between right_view and video_duration, so a root that is not a SwipeLayout
      // throws ClassCastException before video_duration is checked. A SwipeLayout root missing
      // only video_duration gets the missing-view exception instead.
      SwipeLayout swipeLayout = (SwipeLayout) rootView;

      id = R.id.video_duration;
      TextView videoDuration = ViewBindings.findChildViewById(rootView, id);
      if (videoDuration == null) {
        break missingId;
      }

      // At this point all ten children are present; the first argument and swipeLayout are the
      // same object.
      return new ViewChatVideoMessageIncomingBinding((SwipeLayout) rootView, avatar, bubble,
          dragItem, fileAction, frame, nameBlock, playBtn, preview, rightView, swipeLayout, videoDuration);
    }
    // A layout missing play_btn, for example, yields a message ending in id/play_btn, since the
    // earlier lookups succeeded.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
