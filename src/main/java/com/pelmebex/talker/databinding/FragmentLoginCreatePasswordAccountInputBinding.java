/*
 * Binds R.layout.fragment_login_create_password_account_input, rooted at a LinearLayout, to seven
 * typed child views: one EditText, two OperationButton views, a FrameLayout and three TextViews.
 * The one-argument inflate delegates with no parent. The three-argument form inflates, attaches
 * the root if asked, then passes it to bind. bind is the only caller of the private constructor,
 * so every instance has all seven references set and its root cast to LinearLayout.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.OperationButton;

public final class FragmentLoginCreatePasswordAccountInputBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, whose return type is narrowed from View to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText accountInput;

  @NonNull
  public final OperationButton createPassword;

  @NonNull
  public final FrameLayout createPasswordSeparator;

  @NonNull
  public final TextView credentialsAssistance;

  @NonNull
  public final TextView credentialsHint;

  @NonNull
  public final OperationButton proceed;

  @NonNull
  public final TextView prompt;

  private FragmentLoginCreatePasswordAccountInputBinding(@NonNull LinearLayout rootView,
      @NonNull EditText accountInput, @NonNull OperationButton createPassword,
      @NonNull FrameLayout createPasswordSeparator, @NonNull TextView credentialsAssistance,
      @NonNull TextView credentialsHint, @NonNull OperationButton proceed,
      @NonNull TextView prompt) {
    this.rootView = rootView;
    this.accountInput = accountInput;
    this.createPassword = createPassword;
    this.createPasswordSeparator = createPasswordSeparator;
    this.credentialsAssistance = credentialsAssistance;
    this.credentialsHint = credentialsHint;
    this.proceed = proceed;
    this.prompt = prompt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent the inflated root gets no layout parameters from a parent. Because
   * attachToParent is false, no parent is touched.
   */
  @NonNull
  public static FragmentLoginCreatePasswordAccountInputBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoginCreatePasswordAccountInputBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // When parent is given, it still supplies layout parameters for the root even though
    // attachToRoot is false. If attachToParent is true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.fragment_login_create_password_account_input, parent,
        false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoginCreatePasswordAccountInputBinding bind(@NonNull View rootView) {
    int id;
    // A missing child jumps to the throw with id still set to that child's ID. The checks run in
    // field order, so the earliest absent ID is the one reported.
    missingId: {
      id = R.id.accountInput;
      EditText accountInput = ViewBindings.findChildViewById(rootView, id);
      if (accountInput == null) {
        break missingId;
      }

      id = R.id.createPassword;
      OperationButton createPassword = ViewBindings.findChildViewById(rootView, id);
      if (createPassword == null) {
        break missingId;
      }

      id = R.id.createPasswordSeparator;
      FrameLayout createPasswordSeparator = ViewBindings.findChildViewById(rootView, id);
      if (createPasswordSeparator == null) {
        break missingId;
      }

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

      id = R.id.proceed;
      OperationButton proceed = ViewBindings.findChildViewById(rootView, id);
      if (proceed == null) {
        break missingId;
      }

      id = R.id.prompt;
      TextView prompt = ViewBindings.findChildViewById(rootView, id);
      if (prompt == null) {
        break missingId;
      }

      // This line is reached only when all seven lookups returned non-null. The LinearLayout cast
      // throws ClassCastException for any other root type.
      return new FragmentLoginCreatePasswordAccountInputBinding((LinearLayout) rootView,
          accountInput, createPassword, createPasswordSeparator, credentialsAssistance,
          credentialsHint, proceed, prompt);
    }
    // For example, if accountInput through credentialsHint resolve but proceed does not, the
    // message names the resource for R.id.proceed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
