/*
 * Binds the mediapicker_gallery_picker_activity layout, a RelativeLayout root holding an
 * AppBarLayout, a RecyclerView and an androidx Toolbar, to final fields. Either inflate overload
 * builds the tree and calls bind. bind finds each child by ID and constructs the binding only when
 * all three exist.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.pelmebex.talker.R;

public final class MediapickerGalleryPickerActivityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * This is the AppCompat Toolbar class. The generic lookup result is cast to this type on
   * assignment, so the view with R.id.toolbar must be that widget or a subclass, or a
   * ClassCastException follows.
   */
  @NonNull
  public final Toolbar toolbar;

  private MediapickerGalleryPickerActivityBinding(@NonNull RelativeLayout rootView,
      @NonNull AppBarLayout appbar, @NonNull RecyclerView recyclerView,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.recyclerView = recyclerView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MediapickerGalleryPickerActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater never attaches the root itself. With attachToParent set to true, the root is
   * added by addView, so parent must then be non-null.
   */
  @NonNull
  public static MediapickerGalleryPickerActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.mediapicker_gallery_picker_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MediapickerGalleryPickerActivityBinding bind(@NonNull View rootView) {
    int id;
    // If recyclerView is missing, appbar has already been found and id holds R.id.recyclerView
    // when the block is left, so the message names that view; toolbar is then not searched.
    missingId: {
      id = R.id.appbar;
      AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new MediapickerGalleryPickerActivityBinding((RelativeLayout) rootView, appbar,
          recyclerView, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
