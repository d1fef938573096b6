/*
 * Binds the mode spinner, the payload field and its hint text of the view_options_dtmf_dialog
 * layout, under a LinearLayout root, to final fields. Each inflate overload inflates the layout
 * and passes the root to bind. bind checks the three IDs in order and either returns a binding
 * with every field set or throws naming the first missing ID.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewOptionsDtmfDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatSpinner mode;

  @NonNull
  public final EditText payload;

  @NonNull
  public final TextView payloadHint;

  private ViewOptionsDtmfDialogBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatSpinner mode, @NonNull EditText payload, @NonNull TextView payloadHint) {
    this.rootView = rootView;
    this.mode = mode;
    this.payload = payload;
    this.payloadHint = payloadHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewOptionsDtmfDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewOptionsDtmfDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when given, supplies layout params only. Attaching is left to the addView below,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.view_options_dtmf_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewOptionsDtmfDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.mode;
      AppCompatSpinner mode = ViewBindings.findChildViewById(rootView, id);
      if (mode == null) {
        break missingId;
      }

      id = R.id.payload;
      EditText payload = ViewBindings.findChildViewById(rootView, id);
      if (payload == null) {
        break missingId;
      }

      // The resource ID is payload_hint while the field is payloadHint, so a text search for one
      // name will not find the other.
      id = R.id.payload_hint;
      TextView payloadHint = ViewBindings.findChildViewById(rootView, id);
      if (payloadHint == null) {
        break missingId;
      }

      return new ViewOptionsDtmfDialogBinding((LinearLayout) rootView, mode, payload, payloadHint);
    }
    // id still holds the failed lookup, for example R.id.payload when mode was found but payload
    // was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
