/*
 * Binds the new-password login layout, exposing its error text, password input, and proceed and
 * skip buttons as typed final fields on a LinearLayout root. Inflation goes through bind, which
 * looks up the four children in a fixed order and throws naming the first id not found, so a
 * returned binding always holds all four views.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.PasswordEditText;
import ellevio.ui.elements.ThemedOperationButton;

public final class FragmentLogin2NewPasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView passwordError;

  @NonNull
  public final PasswordEditText passwordInput;

  @NonNull
  public final ThemedOperationButton proceed;

  /**
   * proceed and skip share the ThemedOperationButton type, so only the field name tells them
   * apart.
   */
  @NonNull
  public final ThemedOperationButton skip;

  private FragmentLogin2NewPasswordBinding(@NonNull LinearLayout rootView,
      @NonNull TextView passwordError, @NonNull PasswordEditText passwordInput,
      @NonNull ThemedOperationButton proceed, @NonNull ThemedOperationButton skip) {
    this.rootView = rootView;
    this.passwordError = passwordError;
    this.passwordInput = passwordInput;
    this.proceed = proceed;
    this.skip = skip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogin2NewPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLogin2NewPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater size the root for that parent
    // while this method decides whether to add it; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_login2_new_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLogin2NewPasswordBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // If proceed is present but skip is not, the message names skip, since each earlier lookup
    // succeeded.
    missingId: {
      id = R.id.passwordError;
      TextView passwordError = ViewBindings.findChildViewById(rootView, id);
      if (passwordError == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      PasswordEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.proceed;
      ThemedOperationButton proceed = ViewBindings.findChildViewById(rootView, id);
      if (proceed == null) {
        break missingId;
      }

      id = R.id.skip;
      ThemedOperationButton skip = ViewBindings.findChildViewById(rootView, id);
      if (skip == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails here with ClassCastException rather than the
      // missing-view message.
      return new FragmentLogin2NewPasswordBinding((LinearLayout) rootView, passwordError,
          passwordInput, proceed, skip);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
