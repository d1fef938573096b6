/*
 * Binds a row used when picking a contact. inflate creates the row, optionally adds it to a
 * parent, and hands it to bind. bind requires an avatar, a name and a section name view under a
 * RelativeLayout root. The first required id that cannot be found stops binding with an exception
 * naming that id.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.avatar.MaterialAvatarView;

public final class ViewPickContactItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MaterialAvatarView avatar;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView sectionName;

  private ViewPickContactItemBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialAvatarView avatar, @NonNull TextView name, @NonNull TextView sectionName) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.name = name;
    this.sectionName = sectionName;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPickContactItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached row with no parent layout params; the caller adds it to a container later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPickContactItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the row here, so the row is added at most once, by the addView
    // below.
    View root = inflater.inflate(R.layout.view_pick_contact_item, parent, false);
    if (attachToParent) {
      // attachToParent set with a null parent fails at this call, so the two arguments must agree.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPickContactItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup first stores its id, so the id reported after a break is the first one missing.
    // If only section_name is absent, the exception names R.id.section_name.
    missingId: {
      id = R.id.avatar;
      MaterialAvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.section_name;
      TextView sectionName = ViewBindings.findChildViewById(rootView, id);
      if (sectionName == null) {
        break missingId;
      }

      // rootView must be a RelativeLayout, or this cast throws ClassCastException.
      return new ViewPickContactItemBinding((RelativeLayout) rootView, avatar, name, sectionName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
