/*
 * Binds the activity_extra_permissions_onboarding layout, rooted in a LinearLayout, to a holder
 * with a FrameLayout named onboarding and a TextView named skip. The inflate overloads create the
 * layout and pass its root to bind, which requires both children and throws, naming the first
 * missing one.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ActivityExtraPermissionsOnboardingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout onboarding;

  @NonNull
  public final TextView skip;

  private ActivityExtraPermissionsOnboardingBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout onboarding, @NonNull TextView skip) {
    this.rootView = rootView;
    this.onboarding = onboarding;
    this.skip = skip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityExtraPermissionsOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityExtraPermissionsOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching returns this layout's own root for bind;
    // attachToParent true needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.activity_extra_permissions_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExtraPermissionsOnboardingBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // onboarding is looked up before skip, so if both are absent the message names onboarding.
    missingId: {
      id = R.id.onboarding;
      FrameLayout onboarding = ViewBindings.findChildViewById(rootView, id);
      if (onboarding == null) {
        break missingId;
      }

      id = R.id.skip;
      TextView skip = ViewBindings.findChildViewById(rootView, id);
      if (skip == null) {
        break missingId;
      }

      // Requires the root to be a LinearLayout, or the cast throws ClassCastException.
      return new ActivityExtraPermissionsOnboardingBinding((LinearLayout) rootView, onboarding,
          skip);
    }
    // getResourceName converts the integer id left by the failing lookup into its full name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
