/*
 * Binds R.layout.fragment_login_create_password_new_password, rooted at a LinearLayout, to six
 * typed children: two LinearLayout groups, an ImageView, a TextView, a PasswordEditText and an
 * OperationButton. inflate builds the layout without attaching, adds it to parent on request, and
 * passes the root to bind. bind looks up each child by ID and either builds the binding or throws
 * for the first missing ID. Code that already holds an inflated view can call bind directly.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.OperationButton;
import ellevio.ui.elements.PasswordEditText;

public final class FragmentLoginCreatePasswordNewPasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout badPasswordHint;

  @NonNull
  public final LinearLayout createPasswordPrompt;

  @NonNull
  public final ImageView passwordHintIcon;

  @NonNull
  public final TextView passwordHintMessage;

  @NonNull
  public final PasswordEditText passwordInput;

  @NonNull
  public final OperationButton proceed;

  /**
   * The constructor is private, so bind is the only way in and every field is non-null once the
   * binding is built.
   */
  private FragmentLoginCreatePasswordNewPasswordBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout badPasswordHint, @NonNull LinearLayout createPasswordPrompt,
      @NonNull ImageView passwordHintIcon, @NonNull TextView passwordHintMessage,
      @NonNull PasswordEditText passwordInput, @NonNull OperationButton proceed) {
    this.rootView = rootView;
    this.badPasswordHint = badPasswordHint;
    this.createPasswordPrompt = createPasswordPrompt;
    this.passwordHintIcon = passwordHintIcon;
    this.passwordHintMessage = passwordHintMessage;
    this.passwordInput = passwordInput;
    this.proceed = proceed;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoginCreatePasswordNewPasswordBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoginCreatePasswordNewPasswordBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here; the root is attached below only if asked, and then parent
    // must not be null or addView throws.
    View root = inflater.inflate(R.layout.fragment_login_create_password_new_password, parent,
        false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoginCreatePasswordNewPasswordBinding bind(@NonNull View rootView) {
    int id;
    // The lookups follow field order, and each assigns id first, so after a break id names the
    // view that was absent.
    missingId: {
      id = R.id.badPasswordHint;
      LinearLayout badPasswordHint = ViewBindings.findChildViewById(rootView, id);
      if (badPasswordHint == null) {
        break missingId;
      }

      id = R.id.createPasswordPrompt;
      LinearLayout createPasswordPrompt = ViewBindings.findChildViewById(rootView, id);
      if (createPasswordPrompt == null) {
        break missingId;
      }

      id = R.id.passwordHintIcon;
      ImageView passwordHintIcon = ViewBindings.findChildViewById(rootView, id);
      if (passwordHintIcon == null) {
        break missingId;
      }

      id = R.id.passwordHintMessage;
      TextView passwordHintMessage = ViewBindings.findChildViewById(rootView, id);
      if (passwordHintMessage == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      // The generic lookup result is cast on assignment, so a view with this ID that is not a
      // PasswordEditText throws ClassCastException.
      PasswordEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.proceed;
      OperationButton proceed = ViewBindings.findChildViewById(rootView, id);
      if (proceed == null) {
        break missingId;
      }

      // The root is cast without a lookup, so a root that is not a LinearLayout throws
      // ClassCastException here.
      return new FragmentLoginCreatePasswordNewPasswordBinding((LinearLayout) rootView,
          badPasswordHint, createPasswordPrompt, passwordHintIcon, passwordHintMessage,
          passwordInput, proceed);
    }
    // For example, if only passwordHintIcon is missing, the first two lookups pass, id becomes
    // R.id.passwordHintIcon, and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
