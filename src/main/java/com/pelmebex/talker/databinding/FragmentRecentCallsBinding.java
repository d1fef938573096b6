/*
 * Inflates or wraps the fragment_recent_calls layout and binds its RelativeLayout root to four
 * typed child views: an overlay View, a floating action button, a TabLayout and a ViewPager. The
 * inflate overloads create the tree and hand it to bind. Bind resolves the four IDs in sequence
 * and constructs the binding only if all are present. Otherwise it throws with the name of the
 * first absent ID.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.pelmebex.talker.R;

public final class FragmentRecentCallsBinding implements ViewBinding {
  /**
   * Private root reference, returned by getRoot as a RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View blockingOverlay;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final ViewPager viewPager;

  private FragmentRecentCallsBinding(@NonNull RelativeLayout rootView,
      @NonNull View blockingOverlay, @NonNull FloatingActionButton fab, @NonNull TabLayout tabs,
      @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.blockingOverlay = blockingOverlay;
    this.fab = fab;
    this.tabs = tabs;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRecentCallsBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a root with no parent and no layout parameters from one, to be attached by the
    // caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRecentCallsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the returned view is the layout root that bind expects. Any
    // attaching happens in the next step.
    View root = inflater.inflate(R.layout.fragment_recent_calls, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRecentCallsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order blockingOverlay, fab, tabs, viewPager. The first null breaks out
    // with id set to that view's ID.
    missingId: {
      id = R.id.blockingOverlay;
      View blockingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (blockingOverlay == null) {
        break missingId;
      }

      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // Requires the layout's root element to be a RelativeLayout; otherwise the cast throws
      // ClassCastException.
      return new FragmentRecentCallsBinding((RelativeLayout) rootView, blockingOverlay, fab, tabs,
          viewPager);
    }
    // Reached only when a lookup returned null. For instance, a layout lacking the tabs view
    // produces a message ending in "id/tabs".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
