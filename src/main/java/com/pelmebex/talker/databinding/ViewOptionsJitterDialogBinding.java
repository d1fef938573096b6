/*
 * Binds the buffer size field, its hint text and the mode spinner of the
 * view_options_jitter_dialog layout, under a LinearLayout root, to final fields. Both inflate
 * overloads route through bind, which also accepts a root inflated elsewhere. The binding holds
 * the same view objects as the tree, so reads and writes through the fields act on the displayed
 * views.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewOptionsJitterDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText bufferSize;

  @NonNull
  public final TextView bufferSizeHint;

  @NonNull
  public final AppCompatSpinner mode;

  private ViewOptionsJitterDialogBinding(@NonNull LinearLayout rootView,
      @NonNull EditText bufferSize, @NonNull TextView bufferSizeHint,
      @NonNull AppCompatSpinner mode) {
    this.rootView = rootView;
    this.bufferSize = bufferSize;
    this.bufferSizeHint = bufferSizeHint;
    this.mode = mode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewOptionsJitterDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewOptionsJitterDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is not allowed to attach, so the returned root is the layout's root and not the
    // parent. addView below attaches it only on request.
    View root = inflater.inflate(R.layout.view_options_jitter_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewOptionsJitterDialogBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run buffer_size, buffer_size_hint, then mode, the same order as the constructor
    // parameters. A miss at any step skips the rest and leaves id on that step's ID.
    missingId: {
      id = R.id.buffer_size;
      EditText bufferSize = ViewBindings.findChildViewById(rootView, id);
      if (bufferSize == null) {
        break missingId;
      }

      id = R.id.buffer_size_hint;
      TextView bufferSizeHint = ViewBindings.findChildViewById(rootView, id);
      if (bufferSizeHint == null) {
        break missingId;
      }

      id = R.id.mode;
      AppCompatSpinner mode = ViewBindings.findChildViewById(rootView, id);
      if (mode == null) {
        break missingId;
      }

      return new ViewOptionsJitterDialogBinding((LinearLayout) rootView, bufferSize, bufferSizeHint,
          mode);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
