/*
 * Binds the view_video_sink layout, a FrameLayout root with eleven required children, to final
 * fields. The children include a MaterialAvatarView, a TextureViewRenderer and its
 * ZoomableCardView, several ImageViews, a TextView, a LinearLayout and a plain View. inflate
 * creates the root and may add it to a parent, then calls bind. bind finds every child by id in
 * declaration order and builds the binding only if all are present; the first absent id is
 * reported in a NullPointerException. After construction the fields never change.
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
import ellevio.ui.elements.TextureViewRenderer;
import ellevio.ui.elements.ZoomableCardView;

public final class ViewVideoSinkBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialAvatarView avatar;

  @NonNull
  public final ImageView handUp;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageView pinned;

  @NonNull
  public final ImageView quality;

  @NonNull
  public final ImageView sharing;

  @NonNull
  public final LinearLayout sharingAvatar;

  /**
   * Typed as plain View, so any view class carrying this id in the layout satisfies the lookup.
   */
  @NonNull
  public final View speechHighlight;

  /**
   * texture and textureParent are looked up separately from the root; the binding records no link
   * between them, even if texture sits inside textureParent in the layout.
   */
  @NonNull
  public final TextureViewRenderer texture;

  @NonNull
  public final ZoomableCardView textureParent;

  @NonNull
  public final ImageView waitingVideo;

  private ViewVideoSinkBinding(@NonNull FrameLayout rootView, @NonNull MaterialAvatarView avatar,
      @NonNull ImageView handUp, @NonNull TextView name, @NonNull ImageView pinned,
      @NonNull ImageView quality, @NonNull ImageView sharing, @NonNull LinearLayout sharingAvatar,
      @NonNull View speechHighlight, @NonNull TextureViewRenderer texture,
      @NonNull ZoomableCardView textureParent, @NonNull ImageView waitingVideo) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.handUp = handUp;
    this.name = name;
    this.pinned = pinned;
    this.quality = quality;
    this.sharing = sharing;
    this.sharingAvatar = sharingAvatar;
    this.speechHighlight = speechHighlight;
    this.texture = texture;
    this.textureParent = textureParent;
    this.waitingVideo = waitingVideo;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewVideoSinkBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached root inflated with no parent; the caller must place getRoot in a
    // container before it can be shown.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewVideoSinkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout root is always inflated unattached and then added by hand, so the value passed on
    // to bind is the root of this layout and never the parent. A non-null parent is required
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.view_video_sink, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewVideoSinkBinding bind(@NonNull View rootView) {
    int id;
    // Eleven lookups follow in a fixed order, each one setting id first; the first null result
    // breaks out of the block, and later ids are never searched.
    missingId: {
      id = R.id.avatar;
      // findChildViewById is generic, so the assignment casts its result; a view with the right id
      // but the wrong class throws ClassCastException here instead of reaching the missing-id
      // message.
      MaterialAvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.handUp;
      ImageView handUp = ViewBindings.findChildViewById(rootView, id);
      if (handUp == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.pinned;
      ImageView pinned = ViewBindings.findChildViewById(rootView, id);
      if (pinned == null) {
        break missingId;
      }

      id = R.id.quality;
      ImageView quality = ViewBindings.findChildViewById(rootView, id);
      if (quality == null) {
        break missingId;
      }

      id = R.id.sharing;
      ImageView sharing = ViewBindings.findChildViewById(rootView, id);
      if (sharing == null) {
        break missingId;
      }

      id = R.id.sharingAvatar;
      LinearLayout sharingAvatar = ViewBindings.findChildViewById(rootView, id);
      if (sharingAvatar == null) {
        break missingId;
      }

      id = R.id.speechHighlight;
      // Any view type passes this lookup because the declared type is View.
      View speechHighlight = ViewBindings.findChildViewById(rootView, id);
      if (speechHighlight == null) {
        break missingId;
      }

      id = R.id.texture;
      TextureViewRenderer texture = ViewBindings.findChildViewById(rootView, id);
      if (texture == null) {
        break missingId;
      }

      id = R.id.textureParent;
      ZoomableCardView textureParent = ViewBindings.findChildViewById(rootView, id);
      if (textureParent == null) {
        break missingId;
      }

      id = R.id.waitingVideo;
      ImageView waitingVideo = ViewBindings.findChildViewById(rootView, id);
      if (waitingVideo == null) {
        break missingId;
      }

      // The root cast requires the layout's top element to be a FrameLayout; every other argument
      // is already known to be non-null here.
      return new ViewVideoSinkBinding((FrameLayout) rootView, avatar, handUp, name, pinned, quality,
          sharing, sharingAvatar, speechHighlight, texture, textureParent, waitingVideo);
    }
    // getResourceName returns the full name in the form package:type/entry, so for an absent
    // waitingVideo the message ends with id/waitingVideo. The lookup itself throws
    // Resources.NotFoundException if the id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
