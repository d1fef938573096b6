/*
 * Wraps the login-start layout, whose root is a FrameLayout, with typed references to its button,
 * error banner, scroll view and text view. Either inflate overload inflates the layout and hands
 * the root to bind. bind looks up each required child by ID and throws naming the first one that
 * is absent. bind can also be called directly on a view inflated elsewhere.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.ErrorBanner;

public final class ActivityLoginStartBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button editServer;

  @NonNull
  public final ErrorBanner errorBanner;

  @NonNull
  public final ScrollView frameGroup;

  @NonNull
  public final TextView newClient;

  /**
   * Points to the same FrameLayout as rootView; it comes from casting the view passed to bind, not
   * from a child lookup.
   */
  @NonNull
  public final FrameLayout rootWindow;

  private ActivityLoginStartBinding(@NonNull FrameLayout rootView, @NonNull Button editServer,
      @NonNull ErrorBanner errorBanner, @NonNull ScrollView frameGroup,
      @NonNull TextView newClient, @NonNull FrameLayout rootWindow) {
    this.rootView = rootView;
    this.editServer = editServer;
    this.errorBanner = errorBanner;
    this.frameGroup = frameGroup;
    this.newClient = newClient;
    this.rootWindow = rootWindow;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginStartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater only uses parent for layout parameters
    // and attaching happens separately below. If attachToParent is true, parent must be non-null
    // or addView throws.
    View root = inflater.inflate(R.layout.activity_login_start, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginStartBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, so a break leaves id naming the first view
    // not found. Only a break reaches the throw after this block.
    missingId: {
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

      id = R.id.frameGroup;
      ScrollView frameGroup = ViewBindings.findChildViewById(rootView, id);
      if (frameGroup == null) {
        break missingId;
      }

      id = R.id.newClient;
      TextView newClient = ViewBindings.findChildViewById(rootView, id);
      if (newClient == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a FrameLayout.
      FrameLayout rootWindow = (FrameLayout) rootView;

      return new ActivityLoginStartBinding((FrameLayout) rootView, editServer, errorBanner,
          frameGroup, newClient, rootWindow);
    }
    // For example, if editServer is found but errorBanner is not, id is R.id.errorBanner and the
    // message ends with that ID's full package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
