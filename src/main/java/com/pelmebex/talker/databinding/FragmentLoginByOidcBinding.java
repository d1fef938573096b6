/*
 * Binds the OIDC login layout: a FrameLayout root holding a frame container and a proceed button.
 * Both inflate overloads route through bind, which finds container and then proceed, throws naming
 * whichever is first absent, and casts the root before building the binding.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.OperationButton;

public final class FragmentLoginByOidcBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * A separate frame inside the root, distinct from the private rootView field.
   */
  @NonNull
  public final FrameLayout container;

  @NonNull
  public final OperationButton proceed;

  private FragmentLoginByOidcBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout container, @NonNull OperationButton proceed) {
    this.rootView = rootView;
    this.container = container;
    this.proceed = proceed;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoginByOidcBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoginByOidcBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed for layout params only; attachToParent true requires a non-null parent
    // for the addView below.
    View root = inflater.inflate(R.layout.fragment_login_by_oidc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoginByOidcBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.proceed;
      OperationButton proceed = ViewBindings.findChildViewById(rootView, id);
      if (proceed == null) {
        break missingId;
      }

      // ClassCastException results if the root is not a FrameLayout.
      return new FragmentLoginByOidcBinding((FrameLayout) rootView, container, proceed);
    }
    // Example: a layout with container but no proceed reaches here with id set to R.id.proceed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
