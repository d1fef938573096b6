/*
 * Holds typed references to the views of the fragment_login2_by_phone layout, rooted in a
 * LinearLayout: a login input with its label and error text, a proceed button, a loginByOidc
 * button, loginByPass and loginBySSO texts, and a delimiter view. inflate builds the tree and
 * passes its root to bind, which resolves eight ids in order. bind either returns a binding or
 * throws a NullPointerException naming the first missing id. loginError, loginInput, loginLabel
 * and proceed share id names with FragmentLogin2ByPasswordBinding; each bind searches only under
 * its own root, so the layouts stay independent.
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

import ellevio.ui.elements.ThemedOperationButton;

public final class FragmentLogin2ByPhoneBinding implements ViewBinding {
  /**
   * The root returned by getRoot. bind casts the view it is given to LinearLayout, which fails
   * with a ClassCastException for any other root type.
   */
  private final LinearLayout rootView;

  @NonNull
  public final View delimiter;

  @NonNull
  public final ThemedOperationButton loginByOidc;

  @NonNull
  public final TextView loginByPass;

  @NonNull
  public final TextView loginBySSO;

  @NonNull
  public final TextView loginError;

  @NonNull
  public final AppCompatEditText loginInput;

  @NonNull
  public final TextView loginLabel;

  @NonNull
  public final ThemedOperationButton proceed;

  private FragmentLogin2ByPhoneBinding(@NonNull LinearLayout rootView, @NonNull View delimiter,
      @NonNull ThemedOperationButton loginByOidc, @NonNull TextView loginByPass,
      @NonNull TextView loginBySSO, @NonNull TextView loginError,
      @NonNull AppCompatEditText loginInput, @NonNull TextView loginLabel,
      @NonNull ThemedOperationButton proceed) {
    this.rootView = rootView;
    this.delimiter = delimiter;
    this.loginByOidc = loginByOidc;
    this.loginByPass = loginByPass;
    this.loginBySSO = loginBySSO;
    this.loginError = loginError;
    this.loginInput = loginInput;
    this.loginLabel = loginLabel;
    this.proceed = proceed;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogin2ByPhoneBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling inflate with a null parent and attachToParent false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLogin2ByPhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so attachToParent controls a single addView call, which requires
    // a non-null parent.
    View root = inflater.inflate(R.layout.fragment_login2_by_phone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLogin2ByPhoneBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in "id" for the error message.
    int id;
    missingId: {
      id = R.id.delimiter;
      // delimiter is looked up as a plain View, so any view type under this id is accepted.
      View delimiter = ViewBindings.findChildViewById(rootView, id);
      if (delimiter == null) {
        break missingId;
      }

      id = R.id.loginByOidc;
      // loginByOidc and proceed both need a ThemedOperationButton or a subclass, while loginByPass
      // and loginBySSO are plain TextView lookups.
      ThemedOperationButton loginByOidc = ViewBindings.findChildViewById(rootView, id);
      if (loginByOidc == null) {
        break missingId;
      }

      id = R.id.loginByPass;
      TextView loginByPass = ViewBindings.findChildViewById(rootView, id);
      if (loginByPass == null) {
        break missingId;
      }

      id = R.id.loginBySSO;
      TextView loginBySSO = ViewBindings.findChildViewById(rootView, id);
      if (loginBySSO == null) {
        break missingId;
      }

      id = R.id.loginError;
      TextView loginError = ViewBindings.findChildViewById(rootView, id);
      if (loginError == null) {
        break missingId;
      }

      id = R.id.loginInput;
      AppCompatEditText loginInput = ViewBindings.findChildViewById(rootView, id);
      if (loginInput == null) {
        break missingId;
      }

      id = R.id.loginLabel;
      TextView loginLabel = ViewBindings.findChildViewById(rootView, id);
      if (loginLabel == null) {
        break missingId;
      }

      id = R.id.proceed;
      ThemedOperationButton proceed = ViewBindings.findChildViewById(rootView, id);
      if (proceed == null) {
        break missingId;
      }

      // The constructor runs only after all eight lookups returned non-null views, which keeps the
      // @NonNull fields true.
      return new FragmentLogin2ByPhoneBinding((LinearLayout) rootView, delimiter, loginByOidc,
          loginByPass, loginBySSO, loginError, loginInput, loginLabel, proceed);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
