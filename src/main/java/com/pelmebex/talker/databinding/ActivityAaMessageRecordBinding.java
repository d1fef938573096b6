/*
 * Holds typed references to the six views of the activity_aa_message_record layout under a
 * LinearLayout root. inflate builds the layout and hands it to bind, which looks up each view by
 * id in a fixed order. bind either returns a binding holding all six or throws, naming the first
 * id it did not find. The fields are set once in the private constructor and never change.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.SmoothSeekBar;

/**
 * Binding for activity_aa_message_record.
 */
public final class ActivityAaMessageRecordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView timeValue;

  @NonNull
  public final SmoothSeekBar seekBar;

  @NonNull
  public final ImageView actionButton;

  @NonNull
  public final ImageView deleteButton;

  private ActivityAaMessageRecordBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar, @NonNull TextView status, @NonNull TextView timeValue, @NonNull SmoothSeekBar seekBar, @NonNull ImageView actionButton, @NonNull ImageView deleteButton) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.status = status;
    this.timeValue = timeValue;
    this.seekBar = seekBar;
    this.actionButton = actionButton;
    this.deleteButton = deleteButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAaMessageRecordBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is not attached and gets no layout params from one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAaMessageRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params, and addView below does the attaching. A caller
    // that passes true must therefore also pass a non-null parent.
    View root = inflater.inflate(R.layout.activity_aa_message_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAaMessageRecordBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block with id still set to the view it was
    // seeking. The label and the String missingId below live in separate namespaces.
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.time_value;
      TextView timeValue = ViewBindings.findChildViewById(rootView, id);
      if (timeValue == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SmoothSeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.actionButton;
      ImageView actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.deleteButton;
      ImageView deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root ends in
      // ClassCastException.
      return new ActivityAaMessageRecordBinding((LinearLayout) rootView, toolbar, status, timeValue, seekBar, actionButton, deleteButton);
    }
    // For example, if toolbar and status are found but time_value is not, id is R.id.time_value
    // and the message ends with that resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
