/*
 * Groups the views of the activity_camera_effect_settings layout: a toolbar, a nested selfie-view
 * binding, a RecyclerView grid and a ProgressBar. Either inflate overload builds the tree and
 * hands it to bind. bind finds every required child, fails on the first absent one, and wraps the
 * included selfie subtree in its own binding object. Callers then use the public final fields and
 * getRoot, which returns the LinearLayout root.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

/**
 * Binding for activity_camera_effect_settings.
 */
public final class ActivityCameraEffectSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Holds a binding for the included selfie layout rather than the raw view, so its inner views
   * are reached through this object.
   */
  @NonNull
  public final ViewCameraSelfieBinding selfieView;

  @NonNull
  public final RecyclerView grid;

  @NonNull
  public final ProgressBar busy;

  private ActivityCameraEffectSettingsBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar, @NonNull ViewCameraSelfieBinding selfieView, @NonNull RecyclerView grid, @NonNull ProgressBar busy) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.selfieView = selfieView;
    this.grid = grid;
    this.busy = busy;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCameraEffectSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraEffectSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_camera_effect_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCameraEffectSettingsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.selfieView;
      // Looked up as a plain View because only its ID is known at this level.
      // ViewCameraSelfieBinding.bind then resolves the views inside it.
      View selfieView = ViewBindings.findChildViewById(rootView, id);
      if (selfieView == null) {
        break missingId;
      }
      ViewCameraSelfieBinding binding_selfieView = ViewCameraSelfieBinding.bind(selfieView);

      id = R.id.grid;
      RecyclerView grid = ViewBindings.findChildViewById(rootView, id);
      if (grid == null) {
        break missingId;
      }

      id = R.id.busy;
      ProgressBar busy = ViewBindings.findChildViewById(rootView, id);
      if (busy == null) {
        break missingId;
      }

      // The cast requires the root passed to bind to be a LinearLayout. Any other root type throws
      // ClassCastException, even when all the IDs are present.
      return new ActivityCameraEffectSettingsBinding((LinearLayout) rootView, toolbar, binding_selfieView, grid, busy);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
