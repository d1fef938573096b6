/*
 * Wraps the new_reaction_fragment layout, a BoundLinearLayout root that holds a
 * FragmentContainerView where fragments are placed. Inflation goes through bind. bind returns the
 * binding only when the container child is found and throws a NullPointerException naming it
 * otherwise.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.BoundLinearLayout;

public final class NewReactionFragmentBinding implements ViewBinding {
  @NonNull
  private final BoundLinearLayout rootView;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  private NewReactionFragmentBinding(@NonNull BoundLinearLayout rootView,
      @NonNull FragmentContainerView fragmentContainer) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
  }

  @Override
  @NonNull
  public BoundLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NewReactionFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NewReactionFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated detached, so the return value is the layout root and not the parent;
    // attaching happens separately below.
    View root = inflater.inflate(R.layout.new_reaction_fragment, parent, false);
    // A true attachToParent with a null parent throws NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NewReactionFragmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The single required child; id keeps this value if the lookup fails.
      id = R.id.fragmentContainer;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      // Requires the root to be a BoundLinearLayout; another root type throws ClassCastException.
      return new NewReactionFragmentBinding((BoundLinearLayout) rootView, fragmentContainer);
    }
    // getResourceName maps the stored id back to its name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
