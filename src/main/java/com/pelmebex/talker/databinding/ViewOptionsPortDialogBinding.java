/*
 * Binds seven views of the view_options_port_dialog layout to final fields: a mode spinner, a
 * title, a single-port field with its hint, a port_range layout, and start and end fields. The
 * root is a LinearLayout, and both inflate overloads inflate it and hand it to bind. bind looks up
 * each ID once in alphabetical order, then either returns a binding with all seven fields set or
 * throws for the first ID it cannot find.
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

public final class ViewOptionsPortDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatSpinner mode;

  @NonNull
  public final EditText portEnd;

  /**
   * Bound as a LinearLayout, so a port_range view of another type fails with ClassCastException in
   * bind.
   */
  @NonNull
  public final LinearLayout portRange;

  @NonNull
  public final EditText portSingle;

  @NonNull
  public final TextView portSingleHint;

  @NonNull
  public final EditText portStart;

  @NonNull
  public final TextView title;

  private ViewOptionsPortDialogBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatSpinner mode, @NonNull EditText portEnd,
      @NonNull LinearLayout portRange, @NonNull EditText portSingle,
      @NonNull TextView portSingleHint, @NonNull EditText portStart, @NonNull TextView title) {
    this.rootView = rootView;
    this.mode = mode;
    this.portEnd = portEnd;
    this.portRange = portRange;
    this.portSingle = portSingle;
    this.portSingleHint = portSingleHint;
    this.portStart = portStart;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewOptionsPortDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewOptionsPortDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated against parent without being attached, so it takes parent's layout
    // params. The addView below attaches it only when asked, and then needs parent to be non-null.
    View root = inflater.inflate(R.layout.view_options_port_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewOptionsPortDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.mode;
      AppCompatSpinner mode = ViewBindings.findChildViewById(rootView, id);
      if (mode == null) {
        break missingId;
      }

      id = R.id.port_end;
      EditText portEnd = ViewBindings.findChildViewById(rootView, id);
      if (portEnd == null) {
        break missingId;
      }

      id = R.id.port_range;
      LinearLayout portRange = ViewBindings.findChildViewById(rootView, id);
      if (portRange == null) {
        break missingId;
      }

      id = R.id.port_single;
      EditText portSingle = ViewBindings.findChildViewById(rootView, id);
      if (portSingle == null) {
        break missingId;
      }

      id = R.id.port_single_hint;
      TextView portSingleHint = ViewBindings.findChildViewById(rootView, id);
      if (portSingleHint == null) {
        break missingId;
      }

      // port_start is checked after port_single_hint. So if both port_start and port_end are
      // missing, the error names port_end, which is searched first.
      id = R.id.port_start;
      EditText portStart = ViewBindings.findChildViewById(rootView, id);
      if (portStart == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // All seven lookups succeeded at this point. The arguments follow the constructor order,
      // which matches the lookup order above.
      return new ViewOptionsPortDialogBinding((LinearLayout) rootView, mode, portEnd, portRange,
          portSingle, portSingleHint, portStart, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
