/*
 * Binds the view_dialpad_item layout: a FrameLayout root holding an ImageView icon and the
 * TextViews number and text. Its shape matches ViewDialpadActionBinding; only the layout resource
 * differs. Both inflate paths inflate the layout and call bind, which finds each child by id and
 * stops at the first one that is absent.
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

public final class ViewDialpadItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView number;

  @NonNull
  public final TextView text;

  /**
   * Private; bind constructs instances only once all three children were found.
   */
  private ViewDialpadItemBinding(@NonNull FrameLayout rootView, @NonNull ImageView icon,
      @NonNull TextView number, @NonNull TextView text) {
    this.rootView = rootView;
    this.icon = icon;
    this.number = number;
    this.text = text;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewDialpadItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to supply layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewDialpadItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the FrameLayout root, which bind expects. The optional parent shapes
    // the root's layout parameters, and the manual addView below does the attaching; that call
    // throws if parent is null.
    View root = inflater.inflate(R.layout.view_dialpad_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewDialpadItemBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after an early exit it still names the id that was not found.
    int id;
    // Children are checked as icon, then number, then text; with icon missing, the other two are
    // never looked up.
    missingId: {
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.number;
      TextView number = ViewBindings.findChildViewById(rootView, id);
      if (number == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException.
      return new ViewDialpadItemBinding((FrameLayout) rootView, icon, number, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
