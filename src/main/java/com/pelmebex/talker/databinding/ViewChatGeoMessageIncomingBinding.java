/*
 * Binds the incoming location message layout: a SwipeLayout root holding an avatar, a bubble, a
 * drag item, frames, a place name and address, and a map preview. inflate builds the tree from
 * R.layout.view_chat_geo_message_incoming and passes it to bind. bind looks up ten children by ID
 * in a fixed order and reuses the root as the swipe layout. The first absent child stops binding
 * with a NullPointerException, so every field of a returned instance is set.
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

import com.google.android.gms.maps.MapView;
import com.pelmebex.talker.R;

import ellevio.ui.avatar.MaterialAvatarView;
import ellevio.ui.elements.BubbleTextLayout;
import ellevio.ui.elements.RoundedFrameLayout;
import ellevio.ui.elements.SwipeLayout;
import ellevio.ui.elements.TintedLinearLayout;

// @formatter:off
@SuppressWarnings("all")
public final class ViewChatGeoMessageIncomingBinding implements ViewBinding {
  @NonNull
  private final SwipeLayout rootView;

  @NonNull
  public final MaterialAvatarView avatar;

  @NonNull
  public final BubbleTextLayout bubble;

  @NonNull
  public final TintedLinearLayout dragItem;

  @NonNull
  public final LinearLayout frame;

  @NonNull
  public final LinearLayout nameBlock;

  @NonNull
  public final TextView placeAddress;

  @NonNull
  public final TextView placeName;

  /**
   * bind only finds this MapView by ID and calls none of its lifecycle methods, such as onCreate,
   * so those calls are left to the code that uses this binding.
   */
  @NonNull
  public final MapView placePreview;

  @NonNull
  public final ImageView rightView;

  @NonNull
  public final RoundedFrameLayout roundView;

  /**
   * Same object as rootView, because bind casts the root for both fields rather than looking this
   * view up by ID.
   */
  @NonNull
  public final SwipeLayout swipeLayout;

  private ViewChatGeoMessageIncomingBinding(@NonNull SwipeLayout rootView,
      @NonNull MaterialAvatarView avatar, @NonNull BubbleTextLayout bubble,
      @NonNull TintedLinearLayout dragItem, @NonNull LinearLayout frame,
      @NonNull LinearLayout nameBlock, @NonNull TextView placeAddress,
      @NonNull TextView placeName, @NonNull MapView placePreview, @NonNull ImageView rightView,
      @NonNull RoundedFrameLayout roundView, @NonNull SwipeLayout swipeLayout) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.bubble = bubble;
    this.dragItem = dragItem;
    this.frame = frame;
    this.nameBlock = nameBlock;
    this.placeAddress = placeAddress;
    this.placeName = placeName;
    this.placePreview = placePreview;
    this.rightView = rightView;
    this.roundView = roundView;
    this.swipeLayout = swipeLayout;
  }

  @Override
  @NonNull
  public SwipeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatGeoMessageIncomingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatGeoMessageIncomingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build the root's layout params; attachment happens through
    // addView, and only when attachToParent is true.
    View root = inflater.inflate(R.layout.view_chat_geo_message_incoming, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatGeoMessageIncomingBinding bind(@NonNull View rootView) {
    // Holds the ID of the current lookup. If the first nine children are found and round_view is
    // not, id is R.id.round_view at the break, and the error names that view.
    int id;
    // The lookups run from avatar to round_view in order, so when several views are absent, only
    // the first one reached is reported.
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

      id = R.id.frame;
      LinearLayout frame = ViewBindings.findChildViewById(rootView, id);
      if (frame == null) {
        break missingId;
      }

      id = R.id.name_block;
      LinearLayout nameBlock = ViewBindings.findChildViewById(rootView, id);
      if (nameBlock == null) {
        break missingId;
      }

      id = R.id.place_address;
      TextView placeAddress = ViewBindings.findChildViewById(rootView, id);
      if (placeAddress == null) {
        break missingId;
      }

      id = R.id.place_name;
      TextView placeName = ViewBindings.findChildViewById(rootView, id);
      if (placeName == null) {
        break missingId;
      }

      id = R.id.place_preview;
      MapView placePreview = ViewBindings.findChildViewById(rootView, id);
      if (placePreview == null) {
        break missingId;
      }

      id = R.id.right_view;
      ImageView rightView = ViewBindings.findChildViewById(rootView, id);
      if (rightView == null) {
        break missingId;
      }

      id = R.id.round_view;
      RoundedFrameLayout roundView = ViewBindings.findChildViewById(rootView, id);
      if (roundView == null) {
        break missingId;
      }

      // A root that is not a SwipeLayout throws ClassCastException here, which happens only after
      // all ten lookups succeed.
      SwipeLayout swipeLayout = (SwipeLayout) rootView;

      return new ViewChatGeoMessageIncomingBinding((SwipeLayout) rootView, avatar, bubble, dragItem,
          frame, nameBlock, placeAddress, placeName, placePreview, rightView, roundView,
          swipeLayout);
    }
    // Turns the remaining id into a name such as com.pelmebex.talker:id/place_preview, so the
    // exception names the missing view and not a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
// @formatter:on
