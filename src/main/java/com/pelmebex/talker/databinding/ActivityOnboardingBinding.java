/*
 * Binds the activity_onboarding layout: a FrameLayout root, a pager, a skip text view, and an
 * embedded onboarding item whose views are reached through a nested FragmentOnboardingItemBinding.
 * inflate builds the tree and passes its root to bind, which throws on the first missing view. The
 * root is exposed twice, through getRoot and through rootWindow.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.pelmebex.talker.R;

public final class ActivityOnboardingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * A nested binding over the onboardingView subtree rather than the view itself.
   */
  @NonNull
  public final FragmentOnboardingItemBinding onboardingView;

  @NonNull
  public final ViewPager2 pagerView;

  /**
   * The root FrameLayout again under its layout name; it is the same object that getRoot returns.
   */
  @NonNull
  public final FrameLayout rootWindow;

  @NonNull
  public final TextView skipButton;

  private ActivityOnboardingBinding(@NonNull FrameLayout rootView,
      @NonNull FragmentOnboardingItemBinding onboardingView, @NonNull ViewPager2 pagerView,
      @NonNull FrameLayout rootWindow, @NonNull TextView skipButton) {
    this.rootView = rootView;
    this.onboardingView = onboardingView;
    this.pagerView = pagerView;
    this.rootWindow = rootWindow;
    this.skipButton = skipButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOnboardingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.onboardingView;
      View onboardingView = ViewBindings.findChildViewById(rootView, id);
      if (onboardingView == null) {
        break missingId;
      }
      // The nested binding is built before pagerView is checked, so its bind runs even when a
      // later lookup then fails.
      FragmentOnboardingItemBinding binding_onboardingView = FragmentOnboardingItemBinding.bind(onboardingView);

      id = R.id.pagerView;
      ViewPager2 pagerView = ViewBindings.findChildViewById(rootView, id);
      if (pagerView == null) {
        break missingId;
      }

      // Cast before the skipButton lookup; a root that is not a FrameLayout throws
      // ClassCastException here once the two earlier views are found.
      FrameLayout rootWindow = (FrameLayout) rootView;

      id = R.id.skipButton;
      TextView skipButton = ViewBindings.findChildViewById(rootView, id);
      if (skipButton == null) {
        break missingId;
      }

      return new ActivityOnboardingBinding((FrameLayout) rootView, binding_onboardingView, pagerView,
          rootWindow, skipButton);
    }
    // Reached only through a break, with id holding the first missing id, which is turned into a
    // readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
