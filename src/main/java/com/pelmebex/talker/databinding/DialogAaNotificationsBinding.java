/*
 * Gives typed access to the dialog_aa_notifications layout, whose root must be a ScrollView. The
 * inflate overloads build the tree and pass its root to bind. bind looks up the email and sms edit
 * boxes and the errorEmail and errorSms text views, and returns a holder with final fields only if
 * all four are present. A missing one is reported by resource name in a NullPointerException.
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

public final class DialogAaNotificationsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final AppCompatEditText email;

  @NonNull
  public final TextView errorEmail;

  @NonNull
  public final TextView errorSms;

  @NonNull
  public final AppCompatEditText sms;

  private DialogAaNotificationsBinding(@NonNull ScrollView rootView,
      @NonNull AppCompatEditText email, @NonNull TextView errorEmail,
      @NonNull TextView errorSms, @NonNull AppCompatEditText sms) {
    this.rootView = rootView;
    this.email = email;
    this.errorEmail = errorEmail;
    this.errorSms = errorSms;
    this.sms = sms;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAaNotificationsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is neither attached nor given layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAaNotificationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_aa_notifications, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAaNotificationsBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one is named in the error.
    int id;
    // The check order is email, errorEmail, errorSms, sms, so with both email and sms absent, only
    // email is named.
    missingId: {
      id = R.id.email;
      AppCompatEditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.errorEmail;
      TextView errorEmail = ViewBindings.findChildViewById(rootView, id);
      if (errorEmail == null) {
        break missingId;
      }

      id = R.id.errorSms;
      TextView errorSms = ViewBindings.findChildViewById(rootView, id);
      if (errorSms == null) {
        break missingId;
      }

      id = R.id.sms;
      AppCompatEditText sms = ViewBindings.findChildViewById(rootView, id);
      if (sms == null) {
        break missingId;
      }

      // The ScrollView cast is the last step; a root of another type throws ClassCastException
      // only after all four lookups pass.
      return new DialogAaNotificationsBinding((ScrollView) rootView, email, errorEmail, errorSms,
          sms);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, a missing sms view yields "Missing required view with ID:
    // com.pelmebex.talker:id/sms".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
