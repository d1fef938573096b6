package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.pelmebex.talker.R;

import ellevio.ui.elements.ErrorBanner;

/**
 * Binding for activity_login2.
 */
public final class ActivityLogin2Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ErrorBanner errorBanner;

  @NonNull
  public final ScrollView fragmentScroll;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final TextView editServer;

  @NonNull
  public final FrameLayout busy;

  private ActivityLogin2Binding(@NonNull LinearLayout rootView, @NonNull AppBarLayout appBar, @NonNull Toolbar toolbar, @NonNull ErrorBanner errorBanner, @NonNull ScrollView fragmentScroll, @NonNull FrameLayout fragmentContainer, @NonNull TextView editServer, @NonNull FrameLayout busy) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.toolbar = toolbar;
    this.errorBanner = errorBanner;
    this.fragmentScroll = fragmentScroll;
    this.fragmentContainer = fragmentContainer;
    this.editServer = editServer;
    this.busy = busy;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLogin2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLogin2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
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

      id = R.id.fragment_scroll;
      ScrollView fragmentScroll = ViewBindings.findChildViewById(rootView, id);
      if (fragmentScroll == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.editServer;
      TextView editServer = ViewBindings.findChildViewById(rootView, id);
      if (editServer == null) {
        break missingId;
      }

      id = R.id.busy;
      FrameLayout busy = ViewBindings.findChildViewById(rootView, id);
      if (busy == null) {
        break missingId;
      }

      return new ActivityLogin2Binding((LinearLayout) rootView, appBar, toolbar, errorBanner, fragmentScroll, fragmentContainer, editServer, busy);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
