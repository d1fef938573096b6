/*
 * Binds the views of the fragment_login_create_password_pincode_confirm layout, whose root is a
 * LinearLayout, to typed final fields. Both inflate overloads build the view tree and pass its
 * root to bind, and bind can also wrap a tree that was inflated elsewhere. bind finds each of the
 * seven required children by ID and hands them to the private constructor. Only bind calls that
 * constructor, and bind throws on the first child it cannot find, so every instance has all of its
 * fields non-null.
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

import ellevio.ui.elements.PincodeInput;

public final class FragmentLoginCreatePasswordPincodeConfirmBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot, whose return type is narrowed to LinearLayout so callers
   * need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final PincodeInput pincodeInput;

  @NonNull
  public final TextView pincodeIsWrong;

  @NonNull
  public final TextView pincodeNotArrived;

  @NonNull
  public final TextView pincodeResend;

  @NonNull
  public final TextView pincodeResendTimeout;

  @NonNull
  public final TextView pincodeTargetNumber;

  @NonNull
  public final TextView sentHint;

  private FragmentLoginCreatePasswordPincodeConfirmBinding(@NonNull LinearLayout rootView,
      @NonNull PincodeInput pincodeInput, @NonNull TextView pincodeIsWrong,
      @NonNull TextView pincodeNotArrived, @NonNull TextView pincodeResend,
      @NonNull TextView pincodeResendTimeout, @NonNull TextView pincodeTargetNumber,
      @NonNull TextView sentHint) {
    this.rootView = rootView;
    this.pincodeInput = pincodeInput;
    this.pincodeIsWrong = pincodeIsWrong;
    this.pincodeNotArrived = pincodeNotArrived;
    this.pincodeResend = pincodeResend;
    this.pincodeResendTimeout = pincodeResendTimeout;
    this.pincodeTargetNumber = pincodeTargetNumber;
    this.sentHint = sentHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoginCreatePasswordPincodeConfirmBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always told not to attach, and the root is added by hand only when asked, so
   * the binding wraps the layout root rather than the parent. The parent still lets the inflater
   * build matching layout params. attachToParent set to true needs a non-null parent, because
   * addView is called on it directly.
   */
  @NonNull
  public static FragmentLoginCreatePasswordPincodeConfirmBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_login_create_password_pincode_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoginCreatePasswordPincodeConfirmBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress, so breaking out of this block leaves it naming the missing
    // view. Lookups run in field order and stop at the first failure: without pincodeResend, the
    // first four are found, id is R.id.pincodeResend and the last three are never searched.
    missingId: {
      id = R.id.pincodeInput;
      PincodeInput pincodeInput = ViewBindings.findChildViewById(rootView, id);
      if (pincodeInput == null) {
        break missingId;
      }

      id = R.id.pincodeIsWrong;
      TextView pincodeIsWrong = ViewBindings.findChildViewById(rootView, id);
      if (pincodeIsWrong == null) {
        break missingId;
      }

      id = R.id.pincodeNotArrived;
      TextView pincodeNotArrived = ViewBindings.findChildViewById(rootView, id);
      if (pincodeNotArrived == null) {
        break missingId;
      }

      id = R.id.pincodeResend;
      TextView pincodeResend = ViewBindings.findChildViewById(rootView, id);
      if (pincodeResend == null) {
        break missingId;
      }

      id = R.id.pincodeResendTimeout;
      TextView pincodeResendTimeout = ViewBindings.findChildViewById(rootView, id);
      if (pincodeResendTimeout == null) {
        break missingId;
      }

      id = R.id.pincodeTargetNumber;
      TextView pincodeTargetNumber = ViewBindings.findChildViewById(rootView, id);
      if (pincodeTargetNumber == null) {
        break missingId;
      }

      id = R.id.sentHint;
      TextView sentHint = ViewBindings.findChildViewById(rootView, id);
      if (sentHint == null) {
        break missingId;
      }

      // Assumes the layout root is a LinearLayout; any other root type fails here with a
      // ClassCastException.
      return new FragmentLoginCreatePasswordPincodeConfirmBinding((LinearLayout) rootView,
          pincodeInput, pincodeIsWrong, pincodeNotArrived, pincodeResend, pincodeResendTimeout,
          pincodeTargetNumber, sentHint);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
