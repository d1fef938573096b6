/*
 * Inflates the layout resource fragment_place_pick_footer, or wraps a view tree already built from
 * it, and holds typed final references to its LinearLayout root and seven views beneath it. Both
 * inflate overloads lead into bind. Bind looks up every required view by ID in a fixed order and
 * calls the private constructor only after all of them are found, so any instance it returns has
 * every field filled. A tree that lacks one of the IDs, or whose root is not a LinearLayout, makes
 * bind throw instead of returning a partial binding.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class FragmentPlacePickFooterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View nearbyDivider;

  @NonNull
  public final TextView nearbyLabel;

  @NonNull
  public final TextView placeAddress;

  @NonNull
  public final ImageView placeIcon;

  @NonNull
  public final TextView placeTitle;

  @NonNull
  public final RecyclerView placesList;

  @NonNull
  public final LinearLayout selectedPlace;

  /**
   * Private, so the only way to get an instance is through bind, after every argument has been
   * checked for null.
   */
  private FragmentPlacePickFooterBinding(@NonNull LinearLayout rootView,
      @NonNull View nearbyDivider, @NonNull TextView nearbyLabel, @NonNull TextView placeAddress,
      @NonNull ImageView placeIcon, @NonNull TextView placeTitle, @NonNull RecyclerView placesList,
      @NonNull LinearLayout selectedPlace) {
    this.rootView = rootView;
    this.nearbyDivider = nearbyDivider;
    this.nearbyLabel = nearbyLabel;
    this.placeAddress = placeAddress;
    this.placeIcon = placeIcon;
    this.placeTitle = placeTitle;
    this.placesList = placesList;
    this.selectedPlace = selectedPlace;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlacePickFooterBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the layout_ attributes on the layout's root element produce no layout
    // parameters, and the returned root is detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlacePickFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so the layout's own root is returned rather than
    // the parent. When a parent is given, it only supplies the layout parameters, and attaching is
    // done by hand below.
    View root = inflater.inflate(R.layout.fragment_place_pick_footer, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, or this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlacePickFooterBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the ID in id before the lookup, so a break leaves id naming exactly the
    // view that was absent, and no later lookups run.
    missingId: {
      id = R.id.nearby_divider;
      View nearbyDivider = ViewBindings.findChildViewById(rootView, id);
      if (nearbyDivider == null) {
        break missingId;
      }

      id = R.id.nearby_label;
      TextView nearbyLabel = ViewBindings.findChildViewById(rootView, id);
      if (nearbyLabel == null) {
        break missingId;
      }

      id = R.id.place_address;
      TextView placeAddress = ViewBindings.findChildViewById(rootView, id);
      if (placeAddress == null) {
        break missingId;
      }

      id = R.id.place_icon;
      ImageView placeIcon = ViewBindings.findChildViewById(rootView, id);
      if (placeIcon == null) {
        break missingId;
      }

      id = R.id.place_title;
      TextView placeTitle = ViewBindings.findChildViewById(rootView, id);
      if (placeTitle == null) {
        break missingId;
      }

      id = R.id.places_list;
      RecyclerView placesList = ViewBindings.findChildViewById(rootView, id);
      if (placesList == null) {
        break missingId;
      }

      id = R.id.selected_place;
      LinearLayout selectedPlace = ViewBindings.findChildViewById(rootView, id);
      if (selectedPlace == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a LinearLayout; any other type throws
      // ClassCastException here, after all seven lookups have succeeded.
      return new FragmentPlacePickFooterBinding((LinearLayout) rootView, nearbyDivider, nearbyLabel,
          placeAddress, placeIcon, placeTitle, placesList, selectedPlace);
    }
    // Reached only through a break. For example, if nearby_divider is found but nearby_label is
    // not, id still holds R.id.nearby_label, and the exception message ends with its full resource
    // name, something like ":id/nearby_label".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
