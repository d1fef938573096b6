/*
 * Holds typed references to the views of the fragment_login2_2fa layout under a LinearLayout root:
 * a check button, a pincode input and five text views. inflate creates the tree and hands its root
 * to bind, which resolves each id in turn. bind returns a binding, or throws a
 * NullPointerException carrying the resource name of the first id it could not find. inflate
 * refers to R.layout.fragment_login2_2fa by name, so renaming the layout requires changing that
 * reference.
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

public final class FragmentLogin22faBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the view it is given to LinearLayout, so that view must be the
   * layout's top view and not one of its children.
   */
  private final LinearLayout rootView;

  @NonNull
  public final ThemedOperationButton codeCheck;

  @NonNull
  public final PincodeInput codeInput;

  @NonNull
  public final TextView codeIsWrong;

  @NonNull
  public final TextView codeNotArrived;

  @NonNull
  public final TextView codeTarget;

  @NonNull
  public final TextView sentHint;

  @NonNull
  public final TextView timeout;

  private FragmentLogin22faBinding(@NonNull LinearLayout rootView,
      @NonNull ThemedOperationButton codeCheck, @NonNull PincodeInput codeInput,
      @NonNull TextView codeIsWrong, @NonNull TextView codeNotArrived,
      @NonNull TextView codeTarget, @NonNull TextView sentHint, @NonNull TextView timeout) {
    this.rootView = rootView;
    this.codeCheck = codeCheck;
    this.codeInput = codeInput;
    this.codeIsWrong = codeIsWrong;
    this.codeNotArrived = codeNotArrived;
    this.codeTarget = codeTarget;
    this.sentHint = sentHint;
    this.timeout = timeout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogin22faBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attach, for callers that add the root
    // themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLogin22faBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached. If attachToParent is true, the root is added below with addView,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_login2_2fa, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLogin22faBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in "id" for the error message.
    int id;
    missingId: {
      id = R.id.codeCheck;
      // ThemedOperationButton and PincodeInput come from ellevio.ui.elements. The layout must use
      // these classes or subclasses under these ids, or the cast fails.
      ThemedOperationButton codeCheck = ViewBindings.findChildViewById(rootView, id);
      if (codeCheck == null) {
        break missingId;
      }

      id = R.id.codeInput;
      PincodeInput codeInput = ViewBindings.findChildViewById(rootView, id);
      if (codeInput == null) {
        break missingId;
      }

      id = R.id.codeIsWrong;
      // The plain TextView lookups accept any TextView subclass under these ids.
      TextView codeIsWrong = ViewBindings.findChildViewById(rootView, id);
      if (codeIsWrong == null) {
        break missingId;
      }

      id = R.id.codeNotArrived;
      TextView codeNotArrived = ViewBindings.findChildViewById(rootView, id);
      if (codeNotArrived == null) {
        break missingId;
      }

      id = R.id.codeTarget;
      TextView codeTarget = ViewBindings.findChildViewById(rootView, id);
      if (codeTarget == null) {
        break missingId;
      }

      id = R.id.sentHint;
      TextView sentHint = ViewBindings.findChildViewById(rootView, id);
      if (sentHint == null) {
        break missingId;
      }

      id = R.id.timeout;
      TextView timeout = ViewBindings.findChildViewById(rootView, id);
      if (timeout == null) {
        break missingId;
      }

      return new FragmentLogin22faBinding((LinearLayout) rootView, codeCheck, codeInput,
          codeIsWrong, codeNotArrived, codeTarget, sentHint, timeout);
    }
    // Only the first missing id is reported, because the lookups above stop at the first null. For
    // example, a layout lacking both codeTarget and timeout reports codeTarget.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
