/*
 * Binds view_aa_pick_section, expecting a RelativeLayout root holding top and bottom shadow views,
 * an icon ImageView, a name TextView and a FrameLayout section break. Both inflate overloads pass
 * the new root to bind. bind resolves the five children in a fixed order and returns a binding
 * only when every one is present.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewAaPickSectionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Kept as plain View, like topShadow, so a view of any class with the shadow id passes bind.
   */
  @NonNull
  public final View bottomShadow;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView name;

  @NonNull
  public final FrameLayout sectionBreak;

  @NonNull
  public final View topShadow;

  private ViewAaPickSectionBinding(@NonNull RelativeLayout rootView, @NonNull View bottomShadow,
      @NonNull ImageView icon, @NonNull TextView name, @NonNull FrameLayout sectionBreak,
      @NonNull View topShadow) {
    this.rootView = rootView;
    this.bottomShadow = bottomShadow;
    this.icon = icon;
    this.name = name;
    this.sectionBreak = sectionBreak;
    this.topShadow = topShadow;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewAaPickSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewAaPickSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, so the parent only lends layout params. With attachToParent true, parent
    // must be non-null for addView.
    View root = inflater.inflate(R.layout.view_aa_pick_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewAaPickSectionBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run bottom_shadow, icon, name, section_break, top_shadow, and the first null stops
    // the rest. With icon and top_shadow missing, the message names icon.
    missingId: {
      id = R.id.bottom_shadow;
      View bottomShadow = ViewBindings.findChildViewById(rootView, id);
      if (bottomShadow == null) {
        break missingId;
      }

      // The icon and name ids are also bound by the pick item and rule bindings. findChildViewById
      // searches only below this rootView, so it returns this layout's views.
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.section_break;
      FrameLayout sectionBreak = ViewBindings.findChildViewById(rootView, id);
      if (sectionBreak == null) {
        break missingId;
      }

      id = R.id.top_shadow;
      View topShadow = ViewBindings.findChildViewById(rootView, id);
      if (topShadow == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout throws ClassCastException here, after all five
      // children were found.
      return new ViewAaPickSectionBinding((RelativeLayout) rootView, bottomShadow, icon, name,
          sectionBreak, topShadow);
    }
    // Gives a name such as "com.pelmebex.talker:id/top_shadow" for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
