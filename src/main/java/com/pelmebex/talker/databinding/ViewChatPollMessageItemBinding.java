/*
 * Binds one poll answer row: a FrameLayout holding the answer text, its percentage and a SeekBar.
 * inflate creates the row detached and adds it to parent only when asked; then bind finds the
 * three children by ID.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewChatPollMessageItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView answer;

  @NonNull
  public final TextView answerPercent;

  @NonNull
  public final SeekBar answerProgress;

  private ViewChatPollMessageItemBinding(@NonNull FrameLayout rootView, @NonNull TextView answer,
      @NonNull TextView answerPercent, @NonNull SeekBar answerProgress) {
    this.rootView = rootView;
    this.answer = answer;
    this.answerPercent = answerPercent;
    this.answerProgress = answerProgress;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatPollMessageItemBinding inflate(@NonNull LayoutInflater inflater) {
    // This form has no parent, so the row comes back detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatPollMessageItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater use parent for the root's layout
    // parameters while still returning the row itself, which bind needs as its root.
    View root = inflater.inflate(R.layout.view_chat_poll_message_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatPollMessageItemBinding bind(@NonNull View rootView) {
    int id;
    // Checks run in the order answer, answerPercent, answerProgress, and id is overwritten before
    // each lookup. A break therefore leaves id on the missing view: a row lacking answerPercent
    // reports that name even if answerProgress is also missing.
    missingId: {
      id = R.id.answer;
      TextView answer = ViewBindings.findChildViewById(rootView, id);
      if (answer == null) {
        break missingId;
      }

      id = R.id.answerPercent;
      TextView answerPercent = ViewBindings.findChildViewById(rootView, id);
      if (answerPercent == null) {
        break missingId;
      }

      id = R.id.answerProgress;
      SeekBar answerProgress = ViewBindings.findChildViewById(rootView, id);
      if (answerProgress == null) {
        break missingId;
      }

      // The root is cast only after all children are found, so a root that is not a FrameLayout
      // throws ClassCastException instead of the missing-view error.
      return new ViewChatPollMessageItemBinding((FrameLayout) rootView, answer, answerPercent,
          answerProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
