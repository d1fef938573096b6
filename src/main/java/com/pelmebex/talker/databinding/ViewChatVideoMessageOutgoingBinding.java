/*
 * Wraps the view tree of an outgoing video message layout in one object whose final fields point
 * at its child views, so callers resolve each view once instead of by id. Both inflate methods end
 * in bind, and bind can also take a root inflated elsewhere. bind looks up ten children in a fixed
 * order and throws on the first one that is absent, so a binding it returns never has a null
 * field. The root must be a SwipeLayout, and the rootView and swipeLayout fields both hold that
 * same root object.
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

import ellevio.ui.elements.BubbleTextLayout;
import ellevio.ui.elements.CircularProgressButton;
import ellevio.ui.elements.SwipeLayout;
import ellevio.ui.elements.TintedLinearLayout;

public final class ViewChatVideoMessageOutgoingBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, so the ViewBinding contract hands it back with its
   * concrete SwipeLayout type.
   */
  @NonNull
  private final SwipeLayout rootView;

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
  public final ImageView sendingFailed;

  /**
   * Holds the same object as rootView, because bind casts the root instead of searching for a
   * child with this id.
   */
  @NonNull
  public final SwipeLayout swipeLayout;

  @NonNull
  public final TextView videoDuration;

  /**
   * Private, so instances only come from bind after every lookup has succeeded; it stores the
   * references and checks nothing itself.
   */
  private ViewChatVideoMessageOutgoingBinding(@NonNull SwipeLayout rootView,
      @NonNull BubbleTextLayout bubble, @NonNull TintedLinearLayout dragItem,
      @NonNull CircularProgressButton fileAction, @NonNull FrameLayout frame,
      @NonNull LinearLayout nameBlock, @NonNull ImageView playBtn, @NonNull ImageView preview,
      @NonNull ImageView rightView, @NonNull ImageView sendingFailed,
      @NonNull SwipeLayout swipeLayout, @NonNull TextView videoDuration) {
    this.rootView = rootView;
    this.bubble = bubble;
    this.dragItem = dragItem;
    this.fileAction = fileAction;
    this.frame = frame;
    this.nameBlock = nameBlock;
    this.playBtn = playBtn;
    this.preview = preview;
    this.rightView = rightView;
    this.sendingFailed = sendingFailed;
    this.swipeLayout = swipeLayout;
    this.videoDuration = videoDuration;
  }

  @Override
  @NonNull
  public SwipeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatVideoMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root gets no layout params from a parent
    // until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatVideoMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater builds layout params from it, but attaching is always
    // false here; the branch below does the adding, so attachToParent true with a null parent
    // throws a NullPointerException at addView.
    View root = inflater.inflate(R.layout.view_chat_video_message_outgoing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatVideoMessageOutgoingBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it names the first absent view;
    // with bubble through play_btn found and preview missing, it is R.id.preview.
    int id;
    // Each failed lookup breaks out of this labeled block to the error path below, so reaching the
    // return inside means all ten lookups returned views.
    missingId: {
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

      id = R.id.sending_failed;
      ImageView sendingFailed = ViewBindings.findChildViewById(rootView, id);
      if (sendingFailed == null) {
        break missingId;
      }

      // No lookup and no change to id here: a root of another type throws ClassCastException
      // before video_duration is checked, and if video_duration is missing after this, the error
      // still names video_duration.
      SwipeLayout swipeLayout = (SwipeLayout) rootView;

      id = R.id.video_duration;
      TextView videoDuration = ViewBindings.findChildViewById(rootView, id);
      if (videoDuration == null) {
        break missingId;
      }

      return new ViewChatVideoMessageOutgoingBinding((SwipeLayout) rootView, bubble, dragItem,
          fileAction, frame, nameBlock, playBtn, preview, rightView, sendingFailed, swipeLayout,
          videoDuration);
    }
    // Resource names read as package:type/entry, for example com.pelmebex.talker:id/bubble.
    String missingId = rootView.getResources().getResourceName(id);
    // An absent view is reported as this exception instead of producing a binding with a null
    // field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
