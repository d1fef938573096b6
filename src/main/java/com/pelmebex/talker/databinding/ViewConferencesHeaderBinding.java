/*
 * Binds the view_conferences_header layout, a FrameLayout root with one TextView exposed as
 * actionText. The inflate overloads inflate the layout and pass its root to bind. bind looks up
 * the child by id and either returns a binding through the private constructor or throws with the
 * missing id's resource name.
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

public final class ViewConferencesHeaderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView actionText;

  private ViewConferencesHeaderBinding(@NonNull FrameLayout rootView,
      @NonNull TextView actionText) {
    this.rootView = rootView;
    this.actionText = actionText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewConferencesHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewConferencesHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is kept false during inflation so that the layout root, not the parent, comes back
    // and can be bound. When attachToParent is true, addView runs on parent, so parent must not be
    // null in that case.
    View root = inflater.inflate(R.layout.view_conferences_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewConferencesHeaderBinding bind(@NonNull View rootView) {
    // Each step records the id being looked up, so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.actionText;
      TextView actionText = ViewBindings.findChildViewById(rootView, id);
      if (actionText == null) {
        break missingId;
      }

      // The root is cast to FrameLayout, so bind fails with ClassCastException for a root of
      // another type, even when actionText is present.
      return new ViewConferencesHeaderBinding((FrameLayout) rootView, actionText);
    }
    // Reached only when actionText was not found, so id is R.id.actionText and the message ends
    // with id/actionText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
