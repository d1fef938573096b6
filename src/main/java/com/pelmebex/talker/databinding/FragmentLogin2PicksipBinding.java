/*
 * Binds the SIP-pick login layout, whose FrameLayout root holds a list and a circular progress
 * button. The inflate overloads load the layout and defer to bind, which finds both children,
 * throws naming the first missing id, and casts the root before building the binding.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.CircularProgressButton;

public final class FragmentLogin2PicksipBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ListView list;

  @NonNull
  public final CircularProgressButton loadingIndicator;

  private FragmentLogin2PicksipBinding(@NonNull FrameLayout rootView, @NonNull ListView list,
      @NonNull CircularProgressButton loadingIndicator) {
    this.rootView = rootView;
    this.list = list;
    this.loadingIndicator = loadingIndicator;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogin2PicksipBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent, so the root is detached and lacks parent-derived
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLogin2PicksipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_login2_picksip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLogin2PicksipBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // list is checked before loadingIndicator, so a layout missing both reports list.
    missingId: {
      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.loadingIndicator;
      CircularProgressButton loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      // The child search covers only descendants, so the root cannot stand in for either view; the
      // root itself must be a FrameLayout or the cast throws.
      return new FragmentLogin2PicksipBinding((FrameLayout) rootView, list, loadingIndicator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
