/*
 * Keeps final, typed references to the children of a swipeable row with an image preview, a
 * CircularProgressButton and a separate ImageView named sendingFailed. inflate creates the tree
 * from R.layout.view_chat_image_message_outgoing and hands it to bind, which may also be called on
 * an existing tree. bind resolves eight child IDs in sequence and throws on the first absent one.
 * It then casts the root to SwipeLayout for both rootView and swipeLayout.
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

import ellevio.ui.elements.BubbleTextLayout;
import ellevio.ui.elements.CircularProgressButton;
import ellevio.ui.elements.SwipeLayout;
import ellevio.ui.elements.TintedLinearLayout;

public final class ViewChatImageMessageOutgoingBinding implements ViewBinding {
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
  public final ImageView preview;

  @NonNull
  public final ImageView rightView;

  @NonNull
  public final ImageView sendingFailed;

  /**
   * Holds the root itself, which the ID search cannot reach, so bind fills it by cast.
   */
  @NonNull
  public final SwipeLayout swipeLayout;

  private ViewChatImageMessageOutgoingBinding(@NonNull SwipeLayout rootView,
      @NonNull BubbleTextLayout bubble, @NonNull TintedLinearLayout dragItem,
      @NonNull CircularProgressButton fileAction, @NonNull FrameLayout frame,
      @NonNull LinearLayout nameBlock, @NonNull ImageView preview, @NonNull ImageView rightView,
      @NonNull ImageView sendingFailed, @NonNull SwipeLayout swipeLayout) {
    this.rootView = rootView;
    this.bubble = bubble;
    this.dragItem = dragItem;
    this.fileAction = fileAction;
    this.frame = frame;
    this.nameBlock = nameBlock;
    this.preview = preview;
    this.rightView = rightView;
    this.sendingFailed = sendingFailed;
    this.swipeLayout = swipeLayout;
  }

  /**
   * Returns SwipeLayout instead of View, a covariant override of ViewBinding.getRoot.
   */
  @Override
  @NonNull
  public SwipeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatImageMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatImageMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false makes the call return the inflated root. When attachment is
    // asked for, it is done by addView on parent, which then cannot be null.
    View root = inflater.inflate(R.layout.view_chat_image_message_outgoing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatImageMessageOutgoingBinding bind(@NonNull View rootView) {
    // id is assigned before every lookup, so on a break it names the failing view. Example: if
    // only sending_failed is absent, all seven earlier lookups succeed and the message names
    // sending_failed.
    int id;
    missingId: {
      id = R.id.bubble;
      // Searches descendants of rootView only; the root's own ID is never matched.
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

      id = R.id.sending_failed;
      ImageView sendingFailed = ViewBindings.findChildViewById(rootView, id);
      if (sendingFailed == null) {
        break missingId;
      }

      // The root is cast, not searched, so a root that is not a SwipeLayout fails here.
      SwipeLayout swipeLayout = (SwipeLayout) rootView;

      return new ViewChatImageMessageOutgoingBinding((SwipeLayout) rootView, bubble, dragItem,
          fileAction, frame, nameBlock, preview, rightView, sendingFailed, swipeLayout);
    }
    // getResourceName turns the failing ID into a name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
