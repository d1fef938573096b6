/*
 * Holds typed references to the views of the fragment_login2_by_password layout, rooted in a
 * LinearLayout: login and password inputs, their label and error texts, a proceed button and a
 * resetPass text. The inflate overloads build the tree and pass its root to bind, which finds the
 * seven required children in a fixed order. bind either constructs the binding or throws a
 * NullPointerException naming the first id that had no view. Fields are final and assigned only in
 * the private constructor, so a binding never changes which views it points at.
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

import ellevio.ui.elements.PasswordEditText;
import ellevio.ui.elements.ThemedOperationButton;

public final class FragmentLogin2ByPasswordBinding implements ViewBinding {
  private final LinearLayout rootView;

  @NonNull
  public final TextView loginError;

  @NonNull
  public final AppCompatEditText loginInput;

  @NonNull
  public final TextView loginLabel;

  @NonNull
  public final TextView passwordError;

  @NonNull
  public final PasswordEditText passwordInput;

  @NonNull
  public final ThemedOperationButton proceed;

  @NonNull
  public final TextView resetPass;

  private FragmentLogin2ByPasswordBinding(@NonNull LinearLayout rootView,
      @NonNull TextView loginError, @NonNull AppCompatEditText loginInput,
      @NonNull TextView loginLabel, @NonNull TextView passwordError,
      @NonNull PasswordEditText passwordInput, @NonNull ThemedOperationButton proceed,
      @NonNull TextView resetPass) {
    this.rootView = rootView;
    this.loginError = loginError;
    this.loginInput = loginInput;
    this.loginLabel = loginLabel;
    this.passwordError = passwordError;
    this.passwordInput = passwordInput;
    this.proceed = proceed;
    this.resetPass = resetPass;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogin2ByPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflated root gets no parent layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLogin2ByPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, so addView below is the single place the root joins parent.
    // Passing attachToParent as true with a null parent throws there.
    View root = inflater.inflate(R.layout.fragment_login2_by_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLogin2ByPasswordBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in "id" for the error message.
    int id;
    missingId: {
      id = R.id.loginError;
      TextView loginError = ViewBindings.findChildViewById(rootView, id);
      if (loginError == null) {
        break missingId;
      }

      id = R.id.loginInput;
      // The view found under loginInput must be an AppCompatEditText or a subclass, or the
      // assignment throws a ClassCastException.
      AppCompatEditText loginInput = ViewBindings.findChildViewById(rootView, id);
      if (loginInput == null) {
        break missingId;
      }

      id = R.id.loginLabel;
      TextView loginLabel = ViewBindings.findChildViewById(rootView, id);
      if (loginLabel == null) {
        break missingId;
      }

      id = R.id.passwordError;
      TextView passwordError = ViewBindings.findChildViewById(rootView, id);
      if (passwordError == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      // PasswordEditText comes from ellevio.ui.elements, so changing the widget in the layout
      // requires changing this type as well.
      PasswordEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.proceed;
      // The view under proceed must be a ThemedOperationButton or a subclass, as the phone login
      // layout also requires for its own proceed id.
      ThemedOperationButton proceed = ViewBindings.findChildViewById(rootView, id);
      if (proceed == null) {
        break missingId;
      }

      id = R.id.resetPass;
      TextView resetPass = ViewBindings.findChildViewById(rootView, id);
      if (resetPass == null) {
        break missingId;
      }

      return new FragmentLogin2ByPasswordBinding((LinearLayout) rootView, loginError, loginInput,
          loginLabel, passwordError, passwordInput, proceed, resetPass);
    }
    // getResourceName gives the package:type/entry form. For example, a layout without resetPass
    // produces a message ending in ":id/resetPass".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
