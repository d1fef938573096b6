/*
 * Holds typed references to five views of the activity_aa_message_upload layout under a
 * LinearLayout root, reached by the same inflate-then-bind path as the other bindings here. bind
 * checks seekBar, seek_value, toolbar, uploadButton and errorView in that order. It throws naming
 * the first id that is absent.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import android.widget.Button;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.SmoothSeekBar;

/**
 * Binding for activity_aa_message_upload.
 */
public final class ActivityAaMessageUploadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SmoothSeekBar seekBar;

  @NonNull
  public final TextView seekValue;

  /**
   * The toolbar with the back navigation.
   */
  @NonNull
  public final Toolbar toolbar;

  /**
   * Opens the file chooser; disabled while uploading.
   */
  @NonNull
  public final Button uploadButton;

  /**
   * Shows why an upload failed.
   */
  @NonNull
  public final TextView errorView;

  /**
   * The parameters arrive in the order bind passes them. The assignments below follow another
   * order, which changes nothing because each field is set exactly once.
   */
  private ActivityAaMessageUploadBinding(@NonNull LinearLayout rootView, @NonNull SmoothSeekBar seekBar, @NonNull TextView seekValue, @NonNull Toolbar toolbar, @NonNull Button uploadButton, @NonNull TextView errorView) {
    this.toolbar = toolbar;
    this.uploadButton = uploadButton;
    this.errorView = errorView;
    this.rootView = rootView;
    this.seekBar = seekBar;
    this.seekValue = seekValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAaMessageUploadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAaMessageUploadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is false here whatever the caller asks, and addView below does the attaching;
    // with true, the parent must be non-null.
    View root = inflater.inflate(R.layout.activity_aa_message_upload, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAaMessageUploadBinding bind(@NonNull View rootView) {
    int id;
    // A missing view leaves this block through break, with id holding the view being sought, so
    // the constructor is skipped.
    missingId: {
      id = R.id.seekBar;
      SmoothSeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.seek_value;
      TextView seekValue = ViewBindings.findChildViewById(rootView, id);
      if (seekValue == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.uploadButton;
      Button uploadButton = ViewBindings.findChildViewById(rootView, id);
      if (uploadButton == null) {
        break missingId;
      }

      id = R.id.errorView;
      TextView errorView = ViewBindings.findChildViewById(rootView, id);
      if (errorView == null) {
        break missingId;
      }

      // Reaching this line means all five lookups succeeded. The root must be a LinearLayout or
      // the cast throws.
      return new ActivityAaMessageUploadBinding((LinearLayout) rootView, seekBar, seekValue, toolbar, uploadButton, errorView);
    }
    // getResourceName turns the numeric id into its resource name for the message. For example, a
    // missing seek_value is reported by that name rather than by a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
