/*
 * Wraps the activity_place_view layout in an object whose public fields hold ten of its views,
 * with the CoordinatorLayout root available through getRoot. inflate creates the view tree and
 * hands it to bind. bind finds the ten views by id in a fixed order and builds the binding only
 * when all of them exist. When any lookup returns null, bind throws a NullPointerException naming
 * that id instead of returning a partly filled object. The private constructor only copies the
 * values bind found into final fields.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelmebex.talker.R;

import ellevio.ui.avatar.MaterialAvatarView;

public final class ActivityPlaceViewBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialAvatarView avatar;

  /**
   * Held as a plain View, so bind accepts any view class under this id; only its presence is
   * checked.
   */
  @NonNull
  public final View fabHelper;

  @NonNull
  public final FloatingActionButton fabMyLocation;

  @NonNull
  public final FloatingActionButton fabRoute;

  @NonNull
  public final LinearLayout info;

  @NonNull
  public final LinearLayout infoContainer;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView placeName;

  @NonNull
  public final TextView routeLength;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Callable only from bind, after all ten views are confirmed non-null, so no public field can be
   * null.
   */
  private ActivityPlaceViewBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialAvatarView avatar, @NonNull View fabHelper,
      @NonNull FloatingActionButton fabMyLocation, @NonNull FloatingActionButton fabRoute,
      @NonNull LinearLayout info, @NonNull LinearLayout infoContainer, @NonNull TextView name,
      @NonNull TextView placeName, @NonNull TextView routeLength, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.fabHelper = fabHelper;
    this.fabMyLocation = fabMyLocation;
    this.fabRoute = fabRoute;
    this.info = info;
    this.infoContainer = infoContainer;
    this.name = name;
    this.placeName = placeName;
    this.routeLength = routeLength;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlaceViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Short form with no parent and attachToParent false; the returned root is not attached to
    // anything yet.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlaceViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attachToRoot is false lets the parent shape the root's layout
    // parameters without adding it; adding happens just below, and only on request.
    View root = inflater.inflate(R.layout.activity_place_view, parent, false);
    // addView is called on parent directly, so attachToParent true with a null parent throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlaceViewBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in id.
    int id;
    missingId: {
      // The order here decides which id the error names: with avatar and toolbar both missing, the
      // message names avatar.
      id = R.id.avatar;
      MaterialAvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.fab_helper;
      // The generic lookup result is assigned to View here, so no class check applies, unlike the
      // typed lookups around it.
      View fabHelper = ViewBindings.findChildViewById(rootView, id);
      if (fabHelper == null) {
        break missingId;
      }

      id = R.id.fab_my_location;
      FloatingActionButton fabMyLocation = ViewBindings.findChildViewById(rootView, id);
      if (fabMyLocation == null) {
        break missingId;
      }

      id = R.id.fab_route;
      FloatingActionButton fabRoute = ViewBindings.findChildViewById(rootView, id);
      if (fabRoute == null) {
        break missingId;
      }

      id = R.id.info;
      LinearLayout info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.info_container;
      LinearLayout infoContainer = ViewBindings.findChildViewById(rootView, id);
      if (infoContainer == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.placeName;
      TextView placeName = ViewBindings.findChildViewById(rootView, id);
      if (placeName == null) {
        break missingId;
      }

      id = R.id.routeLength;
      TextView routeLength = ViewBindings.findChildViewById(rootView, id);
      if (routeLength == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires a CoordinatorLayout at the layout's root, or it throws
      // ClassCastException.
      return new ActivityPlaceViewBinding((CoordinatorLayout) rootView, avatar, fabHelper,
          fabMyLocation, fabRoute, info, infoContainer, name, placeName, routeLength, toolbar);
    }
    // Only a break reaches this line, and id then holds the last id tried, which is the one that
    // was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
