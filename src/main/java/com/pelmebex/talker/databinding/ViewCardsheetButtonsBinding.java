/*
 * Gives typed access to the view_cardsheet_buttons layout: a LinearLayout root holding five
 * TwoStateImageButton children. inflate builds the tree and passes it to bind, and bind can also
 * be run on a root inflated elsewhere. bind fails on the first absent child, so a returned binding
 * always has all five buttons set, and its fields are final after construction.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.TwoStateImageButton;

public final class ViewCardsheetButtonsBinding implements ViewBinding {
  /**
   * bind casts the given root to LinearLayout, so any other root type fails with
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * All five button fields are typed TwoStateImageButton, and the same cast is applied in bind. A
   * view of another class under one of these ids fails there with ClassCastException, not with the
   * missing-view error.
   */
  @NonNull
  public final TwoStateImageButton call;

  @NonNull
  public final TwoStateImageButton email;

  @NonNull
  public final TwoStateImageButton message;

  @NonNull
  public final TwoStateImageButton sms;

  @NonNull
  public final TwoStateImageButton videoCall;

  private ViewCardsheetButtonsBinding(@NonNull LinearLayout rootView,
      @NonNull TwoStateImageButton call, @NonNull TwoStateImageButton email,
      @NonNull TwoStateImageButton message, @NonNull TwoStateImageButton sms,
      @NonNull TwoStateImageButton videoCall) {
    this.rootView = rootView;
    this.call = call;
    this.email = email;
    this.message = message;
    this.sms = sms;
    this.videoCall = videoCall;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCardsheetButtonsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's XML layout params are not resolved against a container, and
    // the view is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCardsheetButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is always done by hand below rather than by the inflater; with attachToParent true
    // and a null parent, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.view_cardsheet_buttons, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCardsheetButtonsBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its id.
    int id;
    // Lookups go call, email, message, sms, videoCall. If both email and sms are absent, only
    // email appears in the message, because the block exits at the first gap.
    missingId: {
      id = R.id.call;
      TwoStateImageButton call = ViewBindings.findChildViewById(rootView, id);
      if (call == null) {
        break missingId;
      }

      id = R.id.email;
      TwoStateImageButton email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.message;
      TwoStateImageButton message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.sms;
      TwoStateImageButton sms = ViewBindings.findChildViewById(rootView, id);
      if (sms == null) {
        break missingId;
      }

      id = R.id.videoCall;
      TwoStateImageButton videoCall = ViewBindings.findChildViewById(rootView, id);
      if (videoCall == null) {
        break missingId;
      }

      // Reached only after all five buttons were found, so none of the constructor arguments is
      // null.
      return new ViewCardsheetButtonsBinding((LinearLayout) rootView, call, email, message, sms,
          videoCall);
    }
    // id holds the lookup that failed, producing a name such as com.pelmebex.talker:id/videoCall.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
