/*
 * Binds the view_conferences_promo layout, a LinearLayout root containing one MaterialAvatarView
 * exposed as avatar. The inflate overloads inflate the layout and call bind on its root. bind
 * resolves the avatar by id and either constructs the binding or throws, naming the absent id.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.avatar.MaterialAvatarView;

public final class ViewConferencesPromoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialAvatarView avatar;

  private ViewConferencesPromoBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialAvatarView avatar) {
    this.rootView = rootView;
    this.avatar = avatar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewConferencesPromoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewConferencesPromoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed for its LayoutParams only; attach stays false, so the returned view is
    // the layout root. The separate addView step needs a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.view_conferences_promo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewConferencesPromoBinding bind(@NonNull View rootView) {
    // Each step records the id being looked up, so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.avatar;
      // findChildViewById is generic, so a view found under this id that is not a
      // MaterialAvatarView fails with ClassCastException at this assignment instead of returning
      // null.
      MaterialAvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new ViewConferencesPromoBinding((LinearLayout) rootView, avatar);
    }
    // Only the avatar lookup can break out, so the message ends with id/avatar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
