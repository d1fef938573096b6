/*
 * Gives typed, final references to the children of a swipeable row built around a MapView preview
 * and two text views. Both inflate overloads build the tree from
 * R.layout.view_chat_geo_message_outgoing and pass it to bind. bind can also be called on a tree
 * inflated elsewhere. It resolves every required child by ID in a fixed order and throws on the
 * first one missing, so the private constructor never receives a null view.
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

import ellevio.ui.elements.BubbleTextLayout;
import ellevio.ui.elements.RoundedFrameLayout;
import ellevio.ui.elements.SwipeLayout;
import ellevio.ui.elements.TintedLinearLayout;

public final class ViewChatGeoMessageOutgoingBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind stores the same object here and in swipeLayout.
   */
  @NonNull
  private final SwipeLayout rootView;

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

  @NonNull
  public final MapView placePreview;

  @NonNull
  public final ImageView rightView;

  @NonNull
  public final RoundedFrameLayout roundView;

  @NonNull
  public final ImageView sendingFailed;

  /**
   * Taken from the cast root instead of looked up, because the ID search covers only the root's
   * descendants and never the root itself.
   */
  @NonNull
  public final SwipeLayout swipeLayout;

  private ViewChatGeoMessageOutgoingBinding(@NonNull SwipeLayout rootView,
      @NonNull BubbleTextLayout bubble, @NonNull TintedLinearLayout dragItem,
      @NonNull LinearLayout frame, @NonNull LinearLayout nameBlock,
      @NonNull TextView placeAddress, @NonNull TextView placeName, @NonNull MapView placePreview,
      @NonNull ImageView rightView, @NonNull RoundedFrameLayout roundView,
      @NonNull ImageView sendingFailed, @NonNull SwipeLayout swipeLayout) {
    this.rootView = rootView;
    this.bubble = bubble;
    this.dragItem = dragItem;
    this.frame = frame;
    this.nameBlock = nameBlock;
    this.placeAddress = placeAddress;
    this.placeName = placeName;
    this.placePreview = placePreview;
    this.rightView = rightView;
    this.roundView = roundView;
    this.sendingFailed = sendingFailed;
    this.swipeLayout = swipeLayout;
  }

  /**
   * Narrows ViewBinding's View return type to SwipeLayout, so callers need no cast.
   */
  @Override
  @NonNull
  public SwipeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatGeoMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatGeoMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach false, so the call returns the layout's own root rather than the
    // parent; parent only supplies LayoutParams. attachToParent true needs a non-null parent,
    // because addView is then called on it.
    View root = inflater.inflate(R.layout.view_chat_geo_message_outgoing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatGeoMessageOutgoingBinding bind(@NonNull View rootView) {
    // id always holds the ID being resolved, so a break out of the labeled block leaves it naming
    // the view that was missing. Example: bubble is found but drag_item is not, so the block exits
    // with id equal to R.id.drag_item and the later IDs are never tried.
    int id;
    missingId: {
      id = R.id.bubble;
      // findChildViewById searches the children of rootView and their subtrees, and returns null
      // when rootView is not a ViewGroup.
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

      id = R.id.sending_failed;
      ImageView sendingFailed = ViewBindings.findChildViewById(rootView, id);
      if (sendingFailed == null) {
        break missingId;
      }

      // Requires a SwipeLayout root; any other type throws ClassCastException here.
      SwipeLayout swipeLayout = (SwipeLayout) rootView;

      return new ViewChatGeoMessageOutgoingBinding((SwipeLayout) rootView, bubble, dragItem, frame,
          nameBlock, placeAddress, placeName, placePreview, rightView, roundView, sendingFailed,
          swipeLayout);
    }
    // Reached only through a break; getResourceName converts the numeric ID into a readable
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
