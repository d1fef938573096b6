/*
 * Gives typed access to the views of the dialog_aa_action_number layout, whose root must be a
 * ScrollView. The inflate overloads build the tree and pass its root to bind, which looks up the
 * error text and the number and timeout edit boxes in that order. If all three are present, bind
 * wraps them in a holder whose fields are final; this binding has no parentPanel alias of the
 * root.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class DialogAaActionNumberBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView error;

  @NonNull
  public final AppCompatEditText number;

  @NonNull
  public final AppCompatEditText timeout;

  private DialogAaActionNumberBinding(@NonNull ScrollView rootView, @NonNull TextView error,
      @NonNull AppCompatEditText number, @NonNull AppCompatEditText timeout) {
    this.rootView = rootView;
    this.error = error;
    this.number = number;
    this.timeout = timeout;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAaActionNumberBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout_ attributes are not resolved against a container, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAaActionNumberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_aa_action_number, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAaActionNumberBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one is named in the error.
    int id;
    // Lookups run in a fixed order and stop at the first miss, so if both number and timeout are
    // absent, only number is named in the exception.
    missingId: {
      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      id = R.id.number;
      AppCompatEditText number = ViewBindings.findChildViewById(rootView, id);
      if (number == null) {
        break missingId;
      }

      id = R.id.timeout;
      AppCompatEditText timeout = ViewBindings.findChildViewById(rootView, id);
      if (timeout == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the inflated root is not a ScrollView, and this
      // check comes only after all three lookups succeed.
      return new DialogAaActionNumberBinding((ScrollView) rootView, error, number, timeout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
