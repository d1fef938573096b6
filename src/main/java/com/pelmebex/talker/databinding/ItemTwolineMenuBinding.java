/*
 * Binds the item_twoline_menu layout, a LinearLayout root with two text views. Inflating hands the
 * root to bind, which looks up firstView then secondView. It returns a binding only when both
 * exist and otherwise throws a NullPointerException with the missing id's resource name.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ItemTwolineMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView firstView;

  @NonNull
  public final TextView secondView;

  private ItemTwolineMenuBinding(@NonNull LinearLayout rootView, @NonNull TextView firstView,
      @NonNull TextView secondView) {
    this.rootView = rootView;
    this.firstView = firstView;
    this.secondView = secondView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTwolineMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTwolineMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so this method decides itself whether to add the root. With
    // attachToParent true, parent must not be null.
    View root = inflater.inflate(R.layout.item_twoline_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTwolineMenuBinding bind(@NonNull View rootView) {
    // A missing child view breaks out to report its id.
    int id;
    // When firstView is missing, secondView is never searched, and the message names firstView
    // even if both are absent.
    missingId: {
      id = R.id.firstView;
      TextView firstView = ViewBindings.findChildViewById(rootView, id);
      if (firstView == null) {
        break missingId;
      }

      id = R.id.secondView;
      TextView secondView = ViewBindings.findChildViewById(rootView, id);
      if (secondView == null) {
        break missingId;
      }

      // A root that is not a LinearLayout passes both lookups and then fails on this cast.
      return new ItemTwolineMenuBinding((LinearLayout) rootView, firstView, secondView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
