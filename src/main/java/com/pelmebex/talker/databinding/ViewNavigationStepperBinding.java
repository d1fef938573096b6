/*
 * Binds the nav bar of the view_navigation_stepper layout, its back button, and its next control
 * with that control's text, to final fields. The root FrameLayout is itself the nav bar, so
 * rootView and navBar are one object, while the other three are children found by ID in bind. Both
 * inflate overloads go through bind, which either returns a fully filled binding or throws.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewNavigationStepperBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout navBar;

  @NonNull
  public final ImageButton navigateBack;

  @NonNull
  public final LinearLayout navigateNext;

  @NonNull
  public final TextView navigateNextText;

  private ViewNavigationStepperBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout navBar,
      @NonNull ImageButton navigateBack, @NonNull LinearLayout navigateNext,
      @NonNull TextView navigateNextText) {
    this.rootView = rootView;
    this.navBar = navBar;
    this.navigateBack = navigateBack;
    this.navigateNext = navigateNext;
    this.navigateNextText = navigateNextText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewNavigationStepperBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewNavigationStepperBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_navigation_stepper, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewNavigationStepperBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root view itself serves as the nav bar.
      FrameLayout navBar = (FrameLayout) rootView;

      // Only these three child IDs can be reported missing; the nav bar comes from a cast of the
      // root and never sets id.
      id = R.id.navigateBack;
      ImageButton navigateBack = ViewBindings.findChildViewById(rootView, id);
      if (navigateBack == null) {
        break missingId;
      }

      id = R.id.navigateNext;
      LinearLayout navigateNext = ViewBindings.findChildViewById(rootView, id);
      if (navigateNext == null) {
        break missingId;
      }

      id = R.id.navigateNextText;
      TextView navigateNextText = ViewBindings.findChildViewById(rootView, id);
      if (navigateNextText == null) {
        break missingId;
      }

      // rootView and navBar receive the same FrameLayout, so changes made through either field act
      // on one view.
      return new ViewNavigationStepperBinding((FrameLayout) rootView, navBar, navigateBack,
          navigateNext, navigateNextText);
    }
    // If a lookup fails, id holds that child's ID. For example, it holds R.id.navigateNext when
    // the back button was found but navigateNext was not, and in that case navigateNextText is
    // never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
