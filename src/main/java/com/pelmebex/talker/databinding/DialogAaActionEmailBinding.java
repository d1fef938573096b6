/*
 * Gives typed access to the views of the dialog_aa_action_email layout. inflate builds the view
 * tree and hands its root to bind, which finds the error text and the value edit box under the
 * root, checks that each is present and builds a holder whose fields are final. A caller can also
 * call bind directly on a root that is already inflated. The root must be a LinearLayout, and
 * parentPanel is that same root object, so it and getRoot() refer to one view.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class DialogAaActionEmailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView error;

  @NonNull
  public final LinearLayout parentPanel;

  @NonNull
  public final AppCompatEditText value;

  private DialogAaActionEmailBinding(@NonNull LinearLayout rootView, @NonNull TextView error,
      @NonNull LinearLayout parentPanel, @NonNull AppCompatEditText value) {
    this.rootView = rootView;
    this.error = error;
    this.parentPanel = parentPanel;
    this.value = value;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAaActionEmailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAaActionEmailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attachToParent false lets the parent's layout params be
    // applied to the root without adding it; the add is done separately below.
    View root = inflater.inflate(R.layout.dialog_aa_action_email, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, since addView is called on it here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAaActionEmailBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one is named in the error.
    int id;
    missingId: {
      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      LinearLayout parentPanel = (LinearLayout) rootView;

      id = R.id.value;
      AppCompatEditText value = ViewBindings.findChildViewById(rootView, id);
      if (value == null) {
        break missingId;
      }

      return new DialogAaActionEmailBinding((LinearLayout) rootView, error, parentPanel, value);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view gives a message such as "Missing required view with ID:
    // com.pelmebex.talker:id/value".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
