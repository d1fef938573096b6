/*
 * Holds typed references to the FrameLayout root of activity_call_feedback and three views under
 * it: a content frame, a close image and a disable text. bind looks them up in that order after
 * inflate and throws naming the first missing id. A layout lacking both buttons therefore reports
 * btnClose.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

/**
 * Binding for activity_call_feedback.
 */
public final class ActivityCallFeedbackBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout content;

  @NonNull
  public final ImageView btnClose;

  @NonNull
  public final TextView btnDisable;

  private ActivityCallFeedbackBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout content, @NonNull ImageView btnClose, @NonNull TextView btnDisable) {
    this.rootView = rootView;
    this.content = content;
    this.btnClose = btnClose;
    this.btnDisable = btnDisable;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCallFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCallFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only, so attachToParent true needs a non-null parent for
    // addView.
    View root = inflater.inflate(R.layout.activity_call_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCallFeedbackBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out with id still naming the view it was seeking, so the constructor
    // is skipped.
    missingId: {
      id = R.id.content;
      FrameLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.btnClose;
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnDisable;
      // A view declared under this id must be a TextView or a subclass of it, or the assignment
      // throws ClassCastException.
      TextView btnDisable = ViewBindings.findChildViewById(rootView, id);
      if (btnDisable == null) {
        break missingId;
      }

      // Requires a FrameLayout root; the content field is a separate FrameLayout found by id
      // beneath it.
      return new ActivityCallFeedbackBinding((FrameLayout) rootView, content, btnClose, btnDisable);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
