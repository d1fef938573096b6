/*
 * Binds a personal contact row. inflate builds the row, optionally adds it to a parent, and passes
 * the new root to bind. bind looks up the avatar, name and section name among the root's children
 * and stores them with the RelativeLayout root. If a layout change drops or renames one of these
 * ids, the first bind throws an exception that names the missing id.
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

public final class ViewPersonalContactItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MaterialAvatarView avatar;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView sectionName;

  private ViewPersonalContactItemBinding(@NonNull RelativeLayout rootView,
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
  public static ViewPersonalContactItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the row is built without a parent's layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPersonalContactItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching the row, though a non-null parent still
    // supplies layout params. Attachment, if wanted, happens through addView below.
    View root = inflater.inflate(R.layout.view_personal_contact_item, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPersonalContactItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Ids are tried in the order avatar, name, section_name. If the avatar is found but the name
    // is not, id is left at R.id.name and the message names that resource.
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

      // The cast requires the layout's root to be a RelativeLayout; any other root type throws
      // ClassCastException here.
      return new ViewPersonalContactItemBinding((RelativeLayout) rootView, avatar, name,
          sectionName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
