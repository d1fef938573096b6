/*
 * Holds typed references to the views of the activity_pick_contact2 layout: a toolbar, a contact
 * RecyclerView with a touch scroll bar and sticky index overlay, a blocking overlay view, and the
 * stub, icon and text views. inflate creates the layout and delegates to bind, which may also be
 * called directly on an inflated tree. bind checks ten child IDs in a fixed order and throws at
 * the first one missing, so the constructor only ever receives non-null views.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;
import com.gardeza.materialscrollbar.TouchScrollBar;

import ellevio.ui.elements.BoundRelativeLayout;
import ellevio.ui.layout.StickyIndexOverlay;

public final class ActivityPickContact2Binding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the bound view to RelativeLayout, so the layout's top element
   * has to be one.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as plain View, so the lookup accepts any view class under R.id.blockingOverlay.
   */
  @NonNull
  public final View blockingOverlay;

  @NonNull
  public final BoundRelativeLayout boundFrame;

  @NonNull
  public final RecyclerView contactList;

  @NonNull
  public final ImageView iconNoContent;

  @NonNull
  public final TouchScrollBar scrollBar;

  @NonNull
  public final StickyIndexOverlay stickyIndex;

  @NonNull
  public final LinearLayout stubNoContent;

  @NonNull
  public final TextView stubNotFound;

  @NonNull
  public final TextView textNoContent;

  @NonNull
  public final Toolbar toolbar;

  private ActivityPickContact2Binding(@NonNull RelativeLayout rootView,
      @NonNull View blockingOverlay, @NonNull BoundRelativeLayout boundFrame,
      @NonNull RecyclerView contactList, @NonNull ImageView iconNoContent,
      @NonNull TouchScrollBar scrollBar, @NonNull StickyIndexOverlay stickyIndex,
      @NonNull LinearLayout stubNoContent, @NonNull TextView stubNotFound,
      @NonNull TextView textNoContent, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.blockingOverlay = blockingOverlay;
    this.boundFrame = boundFrame;
    this.contactList = contactList;
    this.iconNoContent = iconNoContent;
    this.scrollBar = scrollBar;
    this.stickyIndex = stickyIndex;
    this.stubNoContent = stubNoContent;
    this.stubNotFound = stubNotFound;
    this.textNoContent = textNoContent;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPickContact2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPickContact2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, parent must be non-null; passing it to the inflater with attach
    // false only gives the root layout params that fit parent.
    View root = inflater.inflate(R.layout.activity_pick_contact2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPickContact2Binding bind(@NonNull View rootView) {
    // Breaks out of the block at the first required view that is missing.
    int id;
    missingId: {
      // id is updated before each lookup so that, after a break, it still names the view that was
      // not found.
      id = R.id.blockingOverlay;
      View blockingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (blockingOverlay == null) {
        break missingId;
      }

      id = R.id.boundFrame;
      // findChildViewById returns a generic type, so a view of the wrong class under this ID fails
      // with ClassCastException here rather than with the missing-view exception.
      BoundRelativeLayout boundFrame = ViewBindings.findChildViewById(rootView, id);
      if (boundFrame == null) {
        break missingId;
      }

      id = R.id.contactList;
      RecyclerView contactList = ViewBindings.findChildViewById(rootView, id);
      if (contactList == null) {
        break missingId;
      }

      id = R.id.iconNoContent;
      ImageView iconNoContent = ViewBindings.findChildViewById(rootView, id);
      if (iconNoContent == null) {
        break missingId;
      }

      id = R.id.scrollBar;
      TouchScrollBar scrollBar = ViewBindings.findChildViewById(rootView, id);
      if (scrollBar == null) {
        break missingId;
      }

      id = R.id.stickyIndex;
      StickyIndexOverlay stickyIndex = ViewBindings.findChildViewById(rootView, id);
      if (stickyIndex == null) {
        break missingId;
      }

      id = R.id.stubNoContent;
      LinearLayout stubNoContent = ViewBindings.findChildViewById(rootView, id);
      if (stubNoContent == null) {
        break missingId;
      }

      id = R.id.stubNotFound;
      TextView stubNotFound = ViewBindings.findChildViewById(rootView, id);
      if (stubNotFound == null) {
        break missingId;
      }

      id = R.id.textNoContent;
      TextView textNoContent = ViewBindings.findChildViewById(rootView, id);
      if (textNoContent == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Argument order must match the constructor's eleven parameters; stubNotFound and
      // textNoContent share the TextView type, so swapping them would still compile.
      return new ActivityPickContact2Binding((RelativeLayout) rootView, blockingOverlay,
          boundFrame, contactList, iconNoContent, scrollBar, stickyIndex, stubNoContent,
          stubNotFound, textNoContent, toolbar);
    }
    // For example, if scrollBar and toolbar are both absent, scrollBar is checked fifth and is the
    // only one reported, by its full resource name ending in id/scrollBar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
