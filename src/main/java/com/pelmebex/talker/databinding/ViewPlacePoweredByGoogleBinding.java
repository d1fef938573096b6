/*
 * Binds an attribution row for place autocomplete. The row is a RelativeLayout root holding an
 * attribution image and a separator. inflate builds the row, optionally adds it to a parent, and
 * calls bind, which finds both children by id. If either child is missing, bind throws an
 * exception naming its id.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewPlacePoweredByGoogleBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView placeAutocompletePoweredByGoogle;

  /**
   * The separator is typed only as View, so any view class in the layout satisfies the lookup.
   */
  @NonNull
  public final View placeAutocompleteSeparator;

  private ViewPlacePoweredByGoogleBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView placeAutocompletePoweredByGoogle,
      @NonNull View placeAutocompleteSeparator) {
    this.rootView = rootView;
    this.placeAutocompletePoweredByGoogle = placeAutocompletePoweredByGoogle;
    this.placeAutocompleteSeparator = placeAutocompleteSeparator;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPlacePoweredByGoogleBinding inflate(@NonNull LayoutInflater inflater) {
    // The row is built without a parent and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPlacePoweredByGoogleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching the row; parent, if given, supplies layout params.
    View root = inflater.inflate(R.layout.view_place_powered_by_google, parent, false);
    // When attachToParent is true, parent must be non-null or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPlacePoweredByGoogleBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The image is checked before the separator. If the image is present and the separator is
    // absent, id ends at R.id.place_autocomplete_separator, and that name is reported.
    missingId: {
      id = R.id.place_autocomplete_powered_by_google;
      ImageView placeAutocompletePoweredByGoogle = ViewBindings.findChildViewById(rootView, id);
      if (placeAutocompletePoweredByGoogle == null) {
        break missingId;
      }

      id = R.id.place_autocomplete_separator;
      View placeAutocompleteSeparator = ViewBindings.findChildViewById(rootView, id);
      if (placeAutocompleteSeparator == null) {
        break missingId;
      }

      // The root must be a RelativeLayout for this cast to succeed.
      return new ViewPlacePoweredByGoogleBinding((RelativeLayout) rootView,
          placeAutocompletePoweredByGoogle, placeAutocompleteSeparator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
