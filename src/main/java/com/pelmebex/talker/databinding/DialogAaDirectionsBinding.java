/*
 * Gives typed access to the dialog_aa_directions layout. inflate builds the tree and passes its
 * root to bind, which finds the checkIncoming and checkInternal check boxes, casts the root to
 * LinearLayout and returns a holder whose fields are final. The parentPanel field and getRoot()
 * return the same LinearLayout object.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class DialogAaDirectionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkIncoming;

  @NonNull
  public final CheckBox checkInternal;

  /**
   * Same object as rootView; bind passes the one cast root for both.
   */
  @NonNull
  public final LinearLayout parentPanel;

  private DialogAaDirectionsBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox checkIncoming, @NonNull CheckBox checkInternal,
      @NonNull LinearLayout parentPanel) {
    this.rootView = rootView;
    this.checkIncoming = checkIncoming;
    this.checkInternal = checkInternal;
    this.parentPanel = parentPanel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAaDirectionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching; the three-argument form is needed to get
    // layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAaDirectionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_aa_directions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAaDirectionsBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one is named in the error.
    int id;
    missingId: {
      id = R.id.checkIncoming;
      CheckBox checkIncoming = ViewBindings.findChildViewById(rootView, id);
      if (checkIncoming == null) {
        break missingId;
      }

      id = R.id.checkInternal;
      CheckBox checkInternal = ViewBindings.findChildViewById(rootView, id);
      if (checkInternal == null) {
        break missingId;
      }

      // The root cast comes after both check boxes are found, so a root of another type shows up
      // as a ClassCastException only once both lookups pass.
      LinearLayout parentPanel = (LinearLayout) rootView;

      return new DialogAaDirectionsBinding((LinearLayout) rootView, checkIncoming, checkInternal,
          parentPanel);
    }
    // Reached only through a break, when checkIncoming or checkInternal is absent; id still holds
    // the id of the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
