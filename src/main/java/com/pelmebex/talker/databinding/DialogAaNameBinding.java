/*
 * Gives typed access to the dialog_aa_name layout. inflate builds the tree and passes its root to
 * bind, which looks up a single AppCompatEditText with id name and wraps it with the root in a
 * holder whose fields are final. The root must be a LinearLayout, and parentPanel holds that same
 * root.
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

public final class DialogAaNameBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatEditText name;

  @NonNull
  public final LinearLayout parentPanel;

  private DialogAaNameBinding(@NonNull LinearLayout rootView, @NonNull AppCompatEditText name,
      @NonNull LinearLayout parentPanel) {
    this.rootView = rootView;
    this.name = name;
    this.parentPanel = parentPanel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAaNameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAaNameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToParent false lets the parent supply layout params, while addView
    // below does the attaching only when asked; it then needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_aa_name, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAaNameBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one is named in the error.
    int id;
    missingId: {
      id = R.id.name;
      AppCompatEditText name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // Cast after the name lookup succeeds, so a root of another type throws ClassCastException
      // here instead of the missing-view message.
      LinearLayout parentPanel = (LinearLayout) rootView;

      return new DialogAaNameBinding((LinearLayout) rootView, name, parentPanel);
    }
    // Only the name lookup can break out, so id here is always R.id.name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
