/*
 * Binds the value EditText of the view_options_call_receiver_timeout layout, under a LinearLayout
 * root, to a final field. Both inflate overloads build the tree and finish in bind.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewOptionsCallReceiverTimeoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText value;

  private ViewOptionsCallReceiverTimeoutBinding(@NonNull LinearLayout rootView,
      @NonNull EditText value) {
    this.rootView = rootView;
    this.value = value;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewOptionsCallReceiverTimeoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, no container generates layout params for the root, and it stays detached
    // until a caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewOptionsCallReceiverTimeoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_options_call_receiver_timeout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewOptionsCallReceiverTimeoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.value;
      EditText value = ViewBindings.findChildViewById(rootView, id);
      if (value == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to pass; another root type throws
      // ClassCastException even though value was found.
      return new ViewOptionsCallReceiverTimeoutBinding((LinearLayout) rootView, value);
    }
    // Only R.id.value can reach this point, so the message always names that resource when the
    // layout lacks the field.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
