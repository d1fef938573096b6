/*
 * Binds the views of the fragment_login_enter_existing layout, rooted in a LinearLayout, to final
 * fields for seven child views. Callers get an instance from either inflate overload, or by
 * passing an already inflated root to bind. bind is the only path to the private constructor, so
 * an instance exists only when all seven children were found.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.OperationButton;
import ellevio.ui.elements.PasswordEditText;

public final class FragmentLoginEnterExistingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView credentialsAssistance;

  @NonNull
  public final TextView credentialsHint;

  @NonNull
  public final TextView forgotPassword;

  /**
   * A LinearLayout inside the tree, found by its own ID, and separate from rootView even though
   * both have the same type.
   */
  @NonNull
  public final LinearLayout headerGroup;

  @NonNull
  public final EditText loginInput;

  @NonNull
  public final PasswordEditText passwordInput;

  @NonNull
  public final OperationButton signIn;

  /**
   * Stores the references without checking them; the null checks happen in bind before this is
   * called.
   */
  private FragmentLoginEnterExistingBinding(@NonNull LinearLayout rootView,
      @NonNull TextView credentialsAssistance, @NonNull TextView credentialsHint,
      @NonNull TextView forgotPassword, @NonNull LinearLayout headerGroup,
      @NonNull EditText loginInput, @NonNull PasswordEditText passwordInput,
      @NonNull OperationButton signIn) {
    this.rootView = rootView;
    this.credentialsAssistance = credentialsAssistance;
    this.credentialsHint = credentialsHint;
    this.forgotPassword = forgotPassword;
    this.headerGroup = headerGroup;
    this.loginInput = loginInput;
    this.passwordInput = passwordInput;
    this.signIn = signIn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attaching, so the root's layout_ attributes are not
   * applied until some container adds it.
   */
  @NonNull
  public static FragmentLoginEnterExistingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoginEnterExistingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_login_enter_existing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoginEnterExistingBinding bind(@NonNull View rootView) {
    // Set just before each lookup so the code after the labeled block can report which ID was
    // missing.
    int id;
    missingId: {
      id = R.id.credentialsAssistance;
      TextView credentialsAssistance = ViewBindings.findChildViewById(rootView, id);
      if (credentialsAssistance == null) {
        break missingId;
      }

      id = R.id.credentialsHint;
      TextView credentialsHint = ViewBindings.findChildViewById(rootView, id);
      if (credentialsHint == null) {
        break missingId;
      }

      id = R.id.forgotPassword;
      TextView forgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (forgotPassword == null) {
        break missingId;
      }

      // Lookups follow field order. If headerGroup is absent, the three text views before it are
      // already found, id equals R.id.headerGroup, and the lookups for the inputs and button are
      // skipped.
      id = R.id.headerGroup;
      LinearLayout headerGroup = ViewBindings.findChildViewById(rootView, id);
      if (headerGroup == null) {
        break missingId;
      }

      id = R.id.loginInput;
      EditText loginInput = ViewBindings.findChildViewById(rootView, id);
      if (loginInput == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      PasswordEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.signIn;
      OperationButton signIn = ViewBindings.findChildViewById(rootView, id);
      if (signIn == null) {
        break missingId;
      }

      return new FragmentLoginEnterExistingBinding((LinearLayout) rootView, credentialsAssistance,
          credentialsHint, forgotPassword, headerGroup, loginInput, passwordInput, signIn);
    }
    // getResourceName turns the numeric ID into package:type/entry form, so for the case above the
    // message ends in id/headerGroup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
