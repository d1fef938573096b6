/*
 * Binds the make-call conference dialog, with invite and join buttons and a nested camera selfie
 * layout under a FrameLayout root. bind finds the two buttons, then finds the selfie container and
 * wraps it in its own ViewCameraSelfieBinding, so callers reach the nested views through
 * selfieView.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.OperationButton;

public final class ConferencesMakeCallDialogBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final OperationButton invite;

  @NonNull
  public final OperationButton join;

  @NonNull
  public final ViewCameraSelfieBinding selfieView;

  private ConferencesMakeCallDialogBinding(@NonNull FrameLayout rootView,
      @NonNull OperationButton invite, @NonNull OperationButton join,
      @NonNull ViewCameraSelfieBinding selfieView) {
    this.rootView = rootView;
    this.invite = invite;
    this.join = join;
    this.selfieView = selfieView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConferencesMakeCallDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConferencesMakeCallDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only informs layout parameters here; attachToParent true adds the view afterwards
    // and needs a non-null parent.
    View root = inflater.inflate(R.layout.conferences_make_call_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConferencesMakeCallDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.invite;
      OperationButton invite = ViewBindings.findChildViewById(rootView, id);
      if (invite == null) {
        break missingId;
      }

      id = R.id.join;
      OperationButton join = ViewBindings.findChildViewById(rootView, id);
      if (join == null) {
        break missingId;
      }

      id = R.id.selfieView;
      // The selfie container is found as a plain View because it is handed on to the nested
      // binding rather than stored directly.
      View selfieView = ViewBindings.findChildViewById(rootView, id);
      if (selfieView == null) {
        break missingId;
      }
      // Whatever ViewCameraSelfieBinding.bind throws for its own children propagates uncaught,
      // since this call sits outside the missing-id handling below.
      ViewCameraSelfieBinding binding_selfieView = ViewCameraSelfieBinding.bind(selfieView);

      return new ConferencesMakeCallDialogBinding((FrameLayout) rootView, invite, join,
          binding_selfieView);
    }
    // Reached only for the first of invite, join or selfieView that was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
