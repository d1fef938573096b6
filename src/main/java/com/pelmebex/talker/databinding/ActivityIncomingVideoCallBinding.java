/*
 * Binds the incoming-video-call layout, whose root is a LinearLayout, to its caller and status
 * texts, its answer and decline buttons, a bottom toolbar, a spacer and a nested camera-selfie
 * binding. inflate inflates the layout and hands the root to bind. bind finds each child by id in
 * turn and hands the selfie subtree to ViewCameraSelfieBinding.bind. It either returns a complete
 * binding or throws, naming the first missing id.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

/**
 * A view binding implementation for activity_incoming_video_call.xml.
 */
public final class ActivityIncomingVideoCallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View actionsSpacer;

  @NonNull
  public final AppCompatImageButton answer;

  @NonNull
  public final LinearLayout bottomToolbar;

  @NonNull
  public final TextView caller;

  @NonNull
  public final AppCompatImageButton decline;

  /**
   * Holds a nested binding rather than a view; the selfie layout's own child views are reached
   * through it.
   */
  @NonNull
  public final ViewCameraSelfieBinding selfieView;

  @NonNull
  public final TextView status;

  private ActivityIncomingVideoCallBinding(@NonNull LinearLayout rootView,
      @NonNull View actionsSpacer, @NonNull AppCompatImageButton answer,
      @NonNull LinearLayout bottomToolbar, @NonNull TextView caller,
      @NonNull AppCompatImageButton decline, @NonNull ViewCameraSelfieBinding selfieView,
      @NonNull TextView status) {
    this.rootView = rootView;
    this.actionsSpacer = actionsSpacer;
    this.answer = answer;
    this.bottomToolbar = bottomToolbar;
    this.caller = caller;
    this.decline = decline;
    this.selfieView = selfieView;
    this.status = status;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityIncomingVideoCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityIncomingVideoCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned view is the layout root, which bind requires; the
    // parent only supplies layout params.
    View root = inflater.inflate(R.layout.activity_incoming_video_call, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityIncomingVideoCallBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.actionsSpacer;
      View actionsSpacer = ViewBindings.findChildViewById(rootView, id);
      if (actionsSpacer == null) {
        break missingId;
      }

      id = R.id.answer;
      AppCompatImageButton answer = ViewBindings.findChildViewById(rootView, id);
      if (answer == null) {
        break missingId;
      }

      id = R.id.bottomToolbar;
      LinearLayout bottomToolbar = ViewBindings.findChildViewById(rootView, id);
      if (bottomToolbar == null) {
        break missingId;
      }

      id = R.id.caller;
      TextView caller = ViewBindings.findChildViewById(rootView, id);
      if (caller == null) {
        break missingId;
      }

      id = R.id.decline;
      AppCompatImageButton decline = ViewBindings.findChildViewById(rootView, id);
      if (decline == null) {
        break missingId;
      }

      id = R.id.selfieView;
      // Fetched as a plain View because only its subtree matters; the nested bind below checks the
      // children inside it.
      View selfieView = ViewBindings.findChildViewById(rootView, id);
      if (selfieView == null) {
        break missingId;
      }
      // The nested bind throws on its own if a view inside the selfie layout is missing. It runs
      // before status is checked, so that error is reported ahead of a missing status.
      ViewCameraSelfieBinding binding_selfieView = ViewCameraSelfieBinding.bind(selfieView);

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new ActivityIncomingVideoCallBinding((LinearLayout) rootView, actionsSpacer, answer,
          bottomToolbar, caller, decline, binding_selfieView, status);
    }
    // id holds the last id tried, e.g. R.id.decline when actionsSpacer, answer, bottomToolbar and
    // caller were found but decline was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
