/*
 * Binds a header layout made of a single TextView, with no children to look up. The root serves
 * both as getRoot and as textView.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelmebex.talker.R;

public final class ViewReadbyListHeaderBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView textView;

  private ViewReadbyListHeaderBinding(@NonNull TextView rootView, @NonNull TextView textView) {
    this.rootView = rootView;
    this.textView = textView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewReadbyListHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached header, built without a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewReadbyListHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.view_readby_list_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewReadbyListHeaderBinding bind(@NonNull View rootView) {
    // With no child lookups there is no missing-id path, so a null root is the only failure
    // checked before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The header's root must be a TextView, or this cast throws ClassCastException. The same
    // object then becomes both rootView and textView.
    TextView textView = (TextView) rootView;

    return new ViewReadbyListHeaderBinding((TextView) rootView, textView);
  }
}
