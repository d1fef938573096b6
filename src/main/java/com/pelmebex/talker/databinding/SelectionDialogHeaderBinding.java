/*
 * Wraps the selection_dialog_header layout, a FrameLayout root holding a title TextView, a
 * description TextView and a separator view. The inflate methods create the layout and pass it to
 * bind. bind checks description, separator and title in that order. It throws a
 * NullPointerException naming the first one missing; otherwise it builds the binding.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class SelectionDialogHeaderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final View separator;

  @NonNull
  public final TextView title;

  private SelectionDialogHeaderBinding(@NonNull FrameLayout rootView,
      @NonNull TextView description, @NonNull View separator, @NonNull TextView title) {
    this.rootView = rootView;
    this.description = description;
    this.separator = separator;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SelectionDialogHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SelectionDialogHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the method works with the returned root; attaching is a
    // separate step that needs a non-null parent.
    View root = inflater.inflate(R.layout.selection_dialog_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SelectionDialogHeaderBinding bind(@NonNull View rootView) {
    // Set before every lookup so that a failed lookup leaves the failing id here.
    int id;
    missingId: {
      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.separator;
      // separator is typed as a plain View, so any view class with this id passes.
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      // Example: if description and separator are found but title is not, the block exits here
      // with id equal to R.id.title.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root must be a FrameLayout; the fields keep the order description, separator, title,
      // as in the constructor.
      return new SelectionDialogHeaderBinding((FrameLayout) rootView, description, separator,
          title);
    }
    // The first missing view in lookup order is the only one reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
