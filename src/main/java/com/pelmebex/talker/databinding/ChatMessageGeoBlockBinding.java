/*
 * Holds the views of the chat_message_geo_block layout: two TextViews, a Google Maps MapView and a
 * RoundedFrameLayout inside a LinearLayout root. Both inflate overloads end in bind, which finds
 * each of the four children by id and throws naming the first one missing.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.maps.MapView;
import com.pelmebex.talker.R;

import ellevio.ui.elements.RoundedFrameLayout;

public final class ChatMessageGeoBlockBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView placeAddress;

  @NonNull
  public final TextView placeName;

  /**
   * The MapView is only located here and none of its lifecycle methods are called. Whoever uses
   * this binding has to forward the lifecycle calls the map library requires.
   */
  @NonNull
  public final MapView placePreview;

  @NonNull
  public final RoundedFrameLayout roundView;

  private ChatMessageGeoBlockBinding(@NonNull LinearLayout rootView, @NonNull TextView placeAddress,
      @NonNull TextView placeName, @NonNull MapView placePreview,
      @NonNull RoundedFrameLayout roundView) {
    this.rootView = rootView;
    this.placeAddress = placeAddress;
    this.placeName = placeName;
    this.placePreview = placePreview;
    this.roundView = roundView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatMessageGeoBlockBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the caller receives a detached root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatMessageGeoBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches and the parent only informs layout params; addView below needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.chat_message_geo_block, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatMessageGeoBlockBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message.
    int id;
    // The order of lookups decides which id is reported: place_address first, then place_name,
    // place_preview and round_view.
    missingId: {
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

      id = R.id.round_view;
      RoundedFrameLayout roundView = ViewBindings.findChildViewById(rootView, id);
      if (roundView == null) {
        break missingId;
      }

      // All four children exist at this point; the root must be a LinearLayout or the cast throws.
      return new ChatMessageGeoBlockBinding((LinearLayout) rootView, placeAddress, placeName,
          placePreview, roundView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
