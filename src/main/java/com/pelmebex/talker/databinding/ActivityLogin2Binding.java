/*
 * Collects the views of the activity_login2 layout: an app bar with a toolbar, a busy FrameLayout,
 * an editServer button, an ErrorBanner, and a fragment container and a ScrollView. The inflate
 * overloads produce the tree and pass it to bind. bind looks up all seven children in the same
 * alphabetical order as the fields and builds the binding only when every one exists. getRoot
 * returns the FrameLayout root, and the final fields stay fixed for the life of the object.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.pelmebex.talker.R;

import ellevio.ui.elements.ErrorBanner;

/**
 * Holds the views of R.layout.activity_login2, the login screen of login.activity.LoginActivity.
 */
public final class ActivityLogin2Binding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final FrameLayout busy;

  @NonNull
  public final Button editServer;

  @NonNull
  public final ErrorBanner errorBanner;

  /**
   * fragmentContainer and fragmentScroll are each looked up from the root, so bind does not check
   * that one sits inside the other.
   */
  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ScrollView fragmentScroll;

  @NonNull
  public final Toolbar toolbar;

  private ActivityLogin2Binding(@NonNull FrameLayout rootView, @NonNull AppBarLayout appBar,
      @NonNull FrameLayout busy, @NonNull Button editServer, @NonNull ErrorBanner errorBanner,
      @NonNull FrameLayout fragmentContainer, @NonNull ScrollView fragmentScroll,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.busy = busy;
    this.editServer = editServer;
    this.errorBanner = errorBanner;
    this.fragmentContainer = fragmentContainer;
    this.fragmentScroll = fragmentScroll;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLogin2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLogin2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and then calling addView keeps the parent's layout params while
    // leaving attachment to this method. A null parent with attachToParent true fails on addView.
    View root = inflater.inflate(R.layout.activity_login2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLogin2Binding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The first absent ID in this sequence ends the search. For example, if errorBanner and
      // toolbar are both absent, only errorBanner is reported, because it is checked fourth and
      // toolbar last.
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.busy;
      FrameLayout busy = ViewBindings.findChildViewById(rootView, id);
      if (busy == null) {
        break missingId;
      }

      id = R.id.editServer;
      Button editServer = ViewBindings.findChildViewById(rootView, id);
      if (editServer == null) {
        break missingId;
      }

      id = R.id.errorBanner;
      ErrorBanner errorBanner = ViewBindings.findChildViewById(rootView, id);
      if (errorBanner == null) {
        break missingId;
      }

      id = R.id.fragmentContainer;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.fragmentScroll;
      ScrollView fragmentScroll = ViewBindings.findChildViewById(rootView, id);
      if (fragmentScroll == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Every argument here was null-checked above, matching the @NonNull constructor parameters.
      return new ActivityLogin2Binding((FrameLayout) rootView, appBar, busy, editServer,
          errorBanner, fragmentContainer, fragmentScroll, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
