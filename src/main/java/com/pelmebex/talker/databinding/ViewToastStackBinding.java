/*
 * Binds the toast stack layout, whose only exposed view is its LinearLayout root. The root serves
 * as both getRoot and stack, so bind performs no id lookups.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelmebex.talker.R;

public final class ViewToastStackBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout stack;

  private ViewToastStackBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout stack) {
    this.rootView = rootView;
    this.stack = stack;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewToastStackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewToastStackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_toast_stack, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewToastStackBinding bind(@NonNull View rootView) {
    // Casting null would not throw, so without this check a null root would produce a binding with
    // null fields. This check is the only failure path for null, with the message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // stack and rootView are the same object; the cast throws ClassCastException if the root is
    // not a LinearLayout.
    LinearLayout stack = (LinearLayout) rootView;

    return new ViewToastStackBinding((LinearLayout) rootView, stack);
  }
}
