/*
 * Binds the login PIN-code layout, giving typed access to its check button, PIN input and five
 * text views for the wrong-code notice, not-arrived text, resend, target number and sent hint.
 * Callers inflate through either overload or call bind on an existing view. bind resolves the
 * seven children in declaration order and throws naming the first absent id, so a returned binding
 * has every field set. The LinearLayout root is kept private and returned by getRoot.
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
import ellevio.ui.elements.ThemedOperationButton;

public final class FragmentLogin2PincodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ThemedOperationButton pincodeCheck;

  @NonNull
  public final PincodeInput pincodeInput;

  @NonNull
  public final TextView pincodeIsWrong;

  @NonNull
  public final TextView pincodeNotArrived;

  @NonNull
  public final TextView pincodeResend;

  /**
   * Five fields share the TextView type, so bind cannot detect two of these ids being swapped in
   * the layout; only the names tell them apart.
   */
  @NonNull
  public final TextView pincodeTargetNumber;

  @NonNull
  public final TextView sentHint;

  private FragmentLogin2PincodeBinding(@NonNull LinearLayout rootView,
      @NonNull ThemedOperationButton pincodeCheck, @NonNull PincodeInput pincodeInput,
      @NonNull TextView pincodeIsWrong, @NonNull TextView pincodeNotArrived,
      @NonNull TextView pincodeResend, @NonNull TextView pincodeTargetNumber,
      @NonNull TextView sentHint) {
    this.rootView = rootView;
    this.pincodeCheck = pincodeCheck;
    this.pincodeInput = pincodeInput;
    this.pincodeIsWrong = pincodeIsWrong;
    this.pincodeNotArrived = pincodeNotArrived;
    this.pincodeResend = pincodeResend;
    this.pincodeTargetNumber = pincodeTargetNumber;
    this.sentHint = sentHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogin2PincodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the root with no parent, so it is neither attached nor given layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLogin2PincodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here; the explicit addView below does the attaching, and it
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_login2_pincode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLogin2PincodeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // With seven lookups, a layout lacking both pincodeResend and sentHint reports pincodeResend,
    // the earlier of the two.
    missingId: {
      id = R.id.pincodeCheck;
      ThemedOperationButton pincodeCheck = ViewBindings.findChildViewById(rootView, id);
      if (pincodeCheck == null) {
        break missingId;
      }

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

      // Only reached after all seven lookups succeed; the root cast throws ClassCastException if
      // the root is not a LinearLayout.
      return new FragmentLogin2PincodeBinding((LinearLayout) rootView, pincodeCheck, pincodeInput,
          pincodeIsWrong, pincodeNotArrived, pincodeResend, pincodeTargetNumber, sentHint);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
