/*
 * Binds one onboarding item layout with an image, title and subtitle texts, a TabLayout and a
 * proceed button under a LinearLayout root. inflate defers to bind, which checks each required id
 * in order and throws on the first one missing. One field, onboardingView, is not looked up at all
 * but set to the root itself, so it and getRoot refer to the same object.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;
import com.pelmebex.talker.R;

import ellevio.ui.elements.OperationButton;

public final class FragmentOnboardingItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageView;

  /**
   * Holds the same object that getRoot returns, so changes made through either reference affect
   * the one root layout.
   */
  @NonNull
  public final LinearLayout onboardingView;

  @NonNull
  public final OperationButton proceedButton;

  @NonNull
  public final TextView subtitleView;

  /**
   * A Material TabLayout; bind only finds it, and no tabs or listeners are set up in this class.
   */
  @NonNull
  public final TabLayout tabsView;

  @NonNull
  public final TextView titleView;

  private FragmentOnboardingItemBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imageView, @NonNull LinearLayout onboardingView,
      @NonNull OperationButton proceedButton, @NonNull TextView subtitleView,
      @NonNull TabLayout tabsView, @NonNull TextView titleView) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.onboardingView = onboardingView;
    this.proceedButton = proceedButton;
    this.subtitleView = subtitleView;
    this.tabsView = tabsView;
    this.titleView = titleView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOnboardingItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOnboardingItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the result is the item's own root, which is then
    // attached by hand only when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_onboarding_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOnboardingItemBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so the message after the block can name the view
    // that was missing.
    int id;
    missingId: {
      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // The root layout itself is the onboarding view.
      LinearLayout onboardingView = (LinearLayout) rootView;

      // Because onboardingView needs no lookup it can never cause the missingId break; only the
      // five id lookups can.
      id = R.id.proceedButton;
      OperationButton proceedButton = ViewBindings.findChildViewById(rootView, id);
      if (proceedButton == null) {
        break missingId;
      }

      id = R.id.subtitleView;
      TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleView == null) {
        break missingId;
      }

      id = R.id.tabsView;
      TabLayout tabsView = ViewBindings.findChildViewById(rootView, id);
      if (tabsView == null) {
        break missingId;
      }

      id = R.id.titleView;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      // rootView is cast to LinearLayout twice in this method; if the root is another type, the
      // earlier cast for onboardingView already throws ClassCastException right after the
      // imageView lookup, before proceedButton is checked.
      return new FragmentOnboardingItemBinding((LinearLayout) rootView, imageView, onboardingView,
          proceedButton, subtitleView, tabsView, titleView);
    }
    // Reached only through a break; getResourceName turns the failing id into its full name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
