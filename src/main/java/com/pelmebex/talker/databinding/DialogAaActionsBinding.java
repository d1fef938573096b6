/*
 * Gives typed access to the five text views of the dialog_aa_actions layout, whose root must be a
 * FrameLayout. The inflate overloads build the view tree and pass its root to bind. bind looks up
 * actionContact, actionEmail, actionEndCall, actionGroup and actionNumber in that order. It stops
 * at the first one that is absent and names it in a NullPointerException; otherwise it returns a
 * holder whose fields are final.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class DialogAaActionsBinding implements ViewBinding {
  /**
   * Kept private and returned through getRoot(), which narrows the ViewBinding return type to
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView actionContact;

  @NonNull
  public final TextView actionEmail;

  @NonNull
  public final TextView actionEndCall;

  @NonNull
  public final TextView actionGroup;

  @NonNull
  public final TextView actionNumber;

  private DialogAaActionsBinding(@NonNull FrameLayout rootView,
      @NonNull TextView actionContact, @NonNull TextView actionEmail,
      @NonNull TextView actionEndCall, @NonNull TextView actionGroup,
      @NonNull TextView actionNumber) {
    this.rootView = rootView;
    this.actionContact = actionContact;
    this.actionEmail = actionEmail;
    this.actionEndCall = actionEndCall;
    this.actionGroup = actionGroup;
    this.actionNumber = actionNumber;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAaActionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAaActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated against parent without being attached, so its layout params come from
    // parent when one is given; adding happens only on request below.
    View root = inflater.inflate(R.layout.dialog_aa_actions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAaActionsBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one is named in the error.
    int id;
    missingId: {
      // All five views are typed as TextView, so a view under one of these ids that is not a
      // TextView fails with a ClassCastException rather than with this method's message.
      id = R.id.actionContact;
      TextView actionContact = ViewBindings.findChildViewById(rootView, id);
      if (actionContact == null) {
        break missingId;
      }

      id = R.id.actionEmail;
      TextView actionEmail = ViewBindings.findChildViewById(rootView, id);
      if (actionEmail == null) {
        break missingId;
      }

      id = R.id.actionEndCall;
      TextView actionEndCall = ViewBindings.findChildViewById(rootView, id);
      if (actionEndCall == null) {
        break missingId;
      }

      id = R.id.actionGroup;
      TextView actionGroup = ViewBindings.findChildViewById(rootView, id);
      if (actionGroup == null) {
        break missingId;
      }

      id = R.id.actionNumber;
      TextView actionNumber = ViewBindings.findChildViewById(rootView, id);
      if (actionNumber == null) {
        break missingId;
      }

      return new DialogAaActionsBinding((FrameLayout) rootView, actionContact, actionEmail,
          actionEndCall, actionGroup, actionNumber);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
