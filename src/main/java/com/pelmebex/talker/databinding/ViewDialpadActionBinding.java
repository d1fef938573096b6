/*
 * Binds the view_dialpad_action layout: a FrameLayout root with an ImageView icon and two
 * TextViews, number and text. Its fields and lookups match ViewDialpadItemBinding exactly; only
 * the inflated layout differs. Both inflate overloads end in bind, which resolves the three
 * children in turn and throws on the first that is missing.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewDialpadActionBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView number;

  @NonNull
  public final TextView text;

  /**
   * Private: only bind creates instances, after its null checks.
   */
  private ViewDialpadActionBinding(@NonNull FrameLayout rootView, @NonNull ImageView icon,
      @NonNull TextView number, @NonNull TextView text) {
    this.rootView = rootView;
    this.icon = icon;
    this.number = number;
    this.text = text;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewDialpadActionBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root gets no container layout parameters and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewDialpadActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the FrameLayout root as the return value. The parent only lends layout
    // parameters, and attachment, when requested, follows by hand.
    View root = inflater.inflate(R.layout.view_dialpad_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewDialpadActionBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up, so the exception after the block names the child that was
    // missing.
    int id;
    // The order is icon, number, text; if number and text are both absent, the message names
    // number.
    missingId: {
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.number;
      TextView number = ViewBindings.findChildViewById(rootView, id);
      if (number == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if bind is given a root that is not a FrameLayout.
      return new ViewDialpadActionBinding((FrameLayout) rootView, icon, number, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
