/*
 * Binds the view_video_details_state layout, a LinearLayout root holding an OperationButton, two
 * TextViews and an ImageView, to final fields. The one-argument inflate delegates to the
 * three-argument form, which inflates and optionally attaches the root before handing it to bind.
 * bind resolves the four children in a fixed order and throws a NullPointerException naming the
 * first absent id. Each field is therefore non-null once an instance exists.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.OperationButton;

public final class ViewVideoDetailsStateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final OperationButton button;

  @NonNull
  public final TextView duration;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView startAt;

  private ViewVideoDetailsStateBinding(@NonNull LinearLayout rootView,
      @NonNull OperationButton button, @NonNull TextView duration, @NonNull ImageView icon,
      @NonNull TextView startAt) {
    this.rootView = rootView;
    this.button = button;
    this.duration = duration;
    this.icon = icon;
    this.startAt = startAt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewVideoDetailsStateBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling inflate with a null parent and false, so the root stays detached and keeps
    // no parent-specific LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewVideoDetailsStateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here; attaching is done by the explicit addView so that the
    // method still returns the layout root. attachToParent true with a null parent is not allowed,
    // because addView would then be called on null.
    View root = inflater.inflate(R.layout.view_video_details_state, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewVideoDetailsStateBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run as button, duration, icon, startAt; a break skips construction and jumps to
    // the throw with id still set to the view that failed.
    missingId: {
      id = R.id.button;
      // findChildViewById searches the root's children and their subtrees, not the root itself,
      // and returns the first match in child order if two share an id.
      OperationButton button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.duration;
      TextView duration = ViewBindings.findChildViewById(rootView, id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.startAt;
      TextView startAt = ViewBindings.findChildViewById(rootView, id);
      if (startAt == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded; the cast requires the layout root to be a
      // LinearLayout.
      return new ViewVideoDetailsStateBinding((LinearLayout) rootView, button, duration, icon,
          startAt);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
