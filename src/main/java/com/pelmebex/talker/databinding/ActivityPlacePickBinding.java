/*
 * Wraps the activity_place_pick layout in an object whose public fields hold its views, so callers
 * skip repeated id lookups. Both inflate methods end in bind, and callers can also call bind on a
 * view tree they already have. bind finds eight views by id under the root and passes them, with
 * the root cast to CoordinatorLayout, to the private constructor. If any one of the eight is
 * absent, no binding is built and a NullPointerException names the first id that failed. The
 * fields are final, so a binding stays tied to the one view tree it was made from.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelmebex.talker.R;

public final class ActivityPlacePickBinding implements ViewBinding {
  /**
   * Kept private and typed as CoordinatorLayout, so getRoot can return it with no cast; bind has
   * already done the cast.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout contentFrame;

  @NonNull
  public final FloatingActionButton fabMyLocation;

  @NonNull
  public final ImageView marker;

  @NonNull
  public final EditText placeAutocompleteSearchInput;

  @NonNull
  public final NestedScrollView placesContainer;

  @NonNull
  public final CardView placesContainerCard;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final FrameLayout toolbarBackground;

  private ActivityPlacePickBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout contentFrame, @NonNull FloatingActionButton fabMyLocation,
      @NonNull ImageView marker, @NonNull EditText placeAutocompleteSearchInput,
      @NonNull NestedScrollView placesContainer, @NonNull CardView placesContainerCard,
      @NonNull Toolbar toolbar, @NonNull FrameLayout toolbarBackground) {
    this.rootView = rootView;
    this.contentFrame = contentFrame;
    this.fabMyLocation = fabMyLocation;
    this.marker = marker;
    this.placeAutocompleteSearchInput = placeAutocompleteSearchInput;
    this.placesContainer = placesContainer;
    this.placesContainerCard = placesContainerCard;
    this.toolbar = toolbar;
    this.toolbarBackground = toolbarBackground;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlacePickBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attaching, so the root comes back detached and the caller decides
    // where it goes, for example setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlacePickBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent goes in with attachToRoot false, so it can supply layout parameters for the root
    // while the adding step stays in this method.
    View root = inflater.inflate(R.layout.activity_place_pick, parent, false);
    // With attachToParent true the parent must not be null, because addView is then called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlacePickBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in id.
    int id;
    missingId: {
      // Lookups run in field order, so if content_frame and marker are both missing, the error
      // reports content_frame.
      id = R.id.content_frame;
      // The result is assigned to a typed local, so a view with this id but of another class makes
      // the assignment throw ClassCastException.
      LinearLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      id = R.id.fab_my_location;
      FloatingActionButton fabMyLocation = ViewBindings.findChildViewById(rootView, id);
      if (fabMyLocation == null) {
        break missingId;
      }

      id = R.id.marker;
      ImageView marker = ViewBindings.findChildViewById(rootView, id);
      if (marker == null) {
        break missingId;
      }

      id = R.id.place_autocomplete_search_input;
      EditText placeAutocompleteSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (placeAutocompleteSearchInput == null) {
        break missingId;
      }

      id = R.id.places_container;
      NestedScrollView placesContainer = ViewBindings.findChildViewById(rootView, id);
      if (placesContainer == null) {
        break missingId;
      }

      id = R.id.places_container_card;
      CardView placesContainerCard = ViewBindings.findChildViewById(rootView, id);
      if (placesContainerCard == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_background;
      FrameLayout toolbarBackground = ViewBindings.findChildViewById(rootView, id);
      if (toolbarBackground == null) {
        break missingId;
      }

      // This cast needs the layout's root to be a CoordinatorLayout; any other root throws
      // ClassCastException here.
      return new ActivityPlacePickBinding((CoordinatorLayout) rootView, contentFrame,
          fabMyLocation, marker, placeAutocompleteSearchInput, placesContainer,
          placesContainerCard, toolbar, toolbarBackground);
    }
    // Reached only through a break, with id still holding the failed lookup; getResourceName turns
    // it into the package:type/entry form for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
