/*
 * Binds the activity_group_name_settings layout to a holder whose someRoot field and getRoot both
 * return the same RelativeLayout root, plus a Toolbar found by id. The inflate overloads build the
 * layout and pass its root to bind, which throws with the toolbar's resource name if no such child
 * exists.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ActivityGroupNameSettingsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same object as rootView; no separate view is looked up for it.
   */
  @NonNull
  public final RelativeLayout someRoot;

  @NonNull
  public final Toolbar toolbar;

  private ActivityGroupNameSettingsBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout someRoot, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.someRoot = someRoot;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGroupNameSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGroupNameSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_group_name_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGroupNameSettingsBinding bind(@NonNull View rootView) {
    // The root layout itself is also exposed as someRoot.
    RelativeLayout rootLayout = (RelativeLayout) rootView;

    // The cast above runs before any lookup, so a root that is not a RelativeLayout fails with
    // ClassCastException even when the toolbar is present.
    int id;
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Passes the root twice: once as rootView and once as someRoot.
      return new ActivityGroupNameSettingsBinding((RelativeLayout) rootView, rootLayout, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
