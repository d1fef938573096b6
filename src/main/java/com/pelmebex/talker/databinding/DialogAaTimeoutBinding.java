/*
 * Gives typed access to the dialog_aa_timeout layout. inflate builds the tree and passes its root
 * to bind, which casts the root to LinearLayout, finds the value edit box and returns a holder in
 * which parentPanel and getRoot() are the same view.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class DialogAaTimeoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout parentPanel;

  @NonNull
  public final AppCompatEditText value;

  private DialogAaTimeoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout parentPanel, @NonNull AppCompatEditText value) {
    this.rootView = rootView;
    this.parentPanel = parentPanel;
    this.value = value;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAaTimeoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAaTimeoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent supplies only layout params here; a true attachToParent then requires a non-null
    // parent, since addView is called on it.
    View root = inflater.inflate(R.layout.dialog_aa_timeout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAaTimeoutBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one is named in the error.
    int id;
    missingId: {
      // Cast before any lookup, so a root that is not a LinearLayout fails with ClassCastException
      // before the value view is checked.
      LinearLayout parentPanel = (LinearLayout) rootView;

      id = R.id.value;
      AppCompatEditText value = ViewBindings.findChildViewById(rootView, id);
      if (value == null) {
        break missingId;
      }

      return new DialogAaTimeoutBinding((LinearLayout) rootView, parentPanel, value);
    }
    // Only the value lookup can break out, so id here is always R.id.value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
