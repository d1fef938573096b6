/*
 * Wraps the badge_unread_template layout, which is a single TextView: the root and
 * badgeUnreadChatsCount are the same view, so bind does no child lookups and fails only on a null
 * or wrongly typed root.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelmebex.talker.R;

public final class BadgeUnreadTemplateBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView badgeUnreadChatsCount;

  private BadgeUnreadTemplateBinding(@NonNull TextView rootView,
      @NonNull TextView badgeUnreadChatsCount) {
    this.rootView = rootView;
    this.badgeUnreadChatsCount = badgeUnreadChatsCount;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static BadgeUnreadTemplateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BadgeUnreadTemplateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.badge_unread_template, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BadgeUnreadTemplateBinding bind(@NonNull View rootView) {
    // This explicit check takes the place of the missing-ID path, since there are no children to
    // look up; the message names the parameter.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Cast rather than looked up; a root that is not a TextView throws ClassCastException.
    TextView badgeUnreadChatsCount = (TextView) rootView;

    return new BadgeUnreadTemplateBinding((TextView) rootView, badgeUnreadChatsCount);
  }
}
