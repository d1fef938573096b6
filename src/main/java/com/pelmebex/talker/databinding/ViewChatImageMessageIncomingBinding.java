/*
 * Holds final, typed references to the children of a swipeable row with an avatar, an image
 * preview and a CircularProgressButton. inflate builds the tree from
 * R.layout.view_chat_image_message_incoming and delegates to bind. bind checks eight child IDs in
 * order and constructs the binding only when all are present; otherwise it throws, naming the
 * first absent one. The root itself must be a SwipeLayout and is exposed twice, through getRoot
 * and through the swipeLayout field.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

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

public final class ViewChatImageMessageIncomingBinding implements ViewBinding {
  /**
   * Same object as swipeLayout; only getRoot exposes it under this name.
   */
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
  public final ImageView preview;

  @NonNull
  public final ImageView rightView;

  /**
   * Not looked up by ID: the search skips the root, so bind casts rootView instead.
   */
  @NonNull
  public final SwipeLayout swipeLayout;

  private ViewChatImageMessageIncomingBinding(@NonNull SwipeLayout rootView,
      @NonNull MaterialAvatarView avatar, @NonNull BubbleTextLayout bubble,
      @NonNull TintedLinearLayout dragItem, @NonNull CircularProgressButton fileAction,
      @NonNull FrameLayout frame, @NonNull LinearLayout nameBlock, @NonNull ImageView preview,
      @NonNull ImageView rightView, @NonNull SwipeLayout swipeLayout) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.bubble = bubble;
    this.dragItem = dragItem;
    this.fileAction = fileAction;
    this.frame = frame;
    this.nameBlock = nameBlock;
    this.preview = preview;
    this.rightView = rightView;
    this.swipeLayout = swipeLayout;
  }

  @Override
  @NonNull
  public SwipeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatImageMessageIncomingBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the inflater has no container from which to build the root's
    // LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatImageMessageIncomingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false even when attachToParent is true, so the returned View is the inflated root.
    // That root is then added to parent by hand, which requires parent to be non-null in that
    // case.
    View root = inflater.inflate(R.layout.view_chat_image_message_incoming, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatImageMessageIncomingBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its ID in id, so breaking out of this block leaves id on the first
    // missing view. Example: avatar and bubble are found but drag_item is null, so the message
    // names drag_item and file_action onward are not searched.
    missingId: {
      id = R.id.avatar;
      // Returns null both when no descendant has the ID and when rootView is not a ViewGroup.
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

      // Throws ClassCastException here if the root is not a SwipeLayout.
      SwipeLayout swipeLayout = (SwipeLayout) rootView;

      return new ViewChatImageMessageIncomingBinding((SwipeLayout) rootView, avatar, bubble,
          dragItem, fileAction, frame, nameBlock, preview, rightView, swipeLayout);
    }
    // Only a break gets here; the ID becomes its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
