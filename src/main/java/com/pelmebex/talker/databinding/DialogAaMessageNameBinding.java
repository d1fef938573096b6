/*
 * Gives typed access to the dialog_aa_message_name layout, a LinearLayout root holding an edit box
 * with id name. inflate builds the tree and passes the root to bind. bind requires the name view
 * to be present, then returns a holder in which parentPanel and getRoot() both refer to the root.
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

public final class DialogAaMessageNameBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatEditText name;

  @NonNull
  public final LinearLayout parentPanel;

  private DialogAaMessageNameBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatEditText name, @NonNull LinearLayout parentPanel) {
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
  public static DialogAaMessageNameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAaMessageNameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent so its layout params apply, but leaves attaching to the check below,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_aa_message_name, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAaMessageNameBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one is named in the error.
    int id;
    missingId: {
      id = R.id.name;
      AppCompatEditText name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // Cast only after the name lookup succeeds; a root of another type throws ClassCastException
      // here, not the missing-view message.
      LinearLayout parentPanel = (LinearLayout) rootView;

      return new DialogAaMessageNameBinding((LinearLayout) rootView, name, parentPanel);
    }
    // Only one lookup can fail here, so the message always names the name id, as in "Missing
    // required view with ID: com.pelmebex.talker:id/name".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
