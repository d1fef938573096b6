/*
 * Binds the activity_login_root layout: an inner rootWindow FrameLayout, an AppBarLayout with a
 * toolbar, and an ErrorBanner. inflate builds the tree, and bind resolves the four children in
 * order, throwing on the first absent one. The resulting object exposes them as final fields and
 * returns the outer FrameLayout from getRoot.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.pelmebex.talker.R;

import ellevio.ui.elements.ErrorBanner;

/**
 * Binding for activity_login_root.
 */
public final class ActivityLoginRootBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Distinct from rootView. It is found among the root's descendants, so it is a FrameLayout
   * nested under the one getRoot returns, not the root itself.
   */
  @NonNull
  public final FrameLayout rootWindow;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ErrorBanner errorBanner;

  private ActivityLoginRootBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout rootWindow, @NonNull AppBarLayout appBar, @NonNull Toolbar toolbar, @NonNull ErrorBanner errorBanner) {
    this.rootView = rootView;
    this.rootWindow = rootWindow;
    this.appBar = appBar;
    this.toolbar = toolbar;
    this.errorBanner = errorBanner;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginRootBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginRootBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_login_root, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginRootBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // root_window is looked up through the children, so a layout whose top-level view carries
      // that ID would not match here, and bind would throw.
      id = R.id.root_window;
      FrameLayout rootWindow = ViewBindings.findChildViewById(rootView, id);
      if (rootWindow == null) {
        break missingId;
      }

      id = R.id.app_bar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.errorBanner;
      ErrorBanner errorBanner = ViewBindings.findChildViewById(rootView, id);
      if (errorBanner == null) {
        break missingId;
      }

      // rootView is cast to FrameLayout here, while rootWindow was already typed by its lookup.
      // Both types must hold for the layout in use.
      return new ActivityLoginRootBinding((FrameLayout) rootView, rootWindow, appBar, toolbar, errorBanner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
