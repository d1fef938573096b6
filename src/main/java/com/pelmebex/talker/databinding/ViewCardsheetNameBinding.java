/*
 * Gives typed access to the view_cardsheet_name layout: a RelativeLayout root holding an avatar, a
 * nested RelativeLayout block, a description, a lock image, a name label, and a LinearLayout named
 * names. The inflate overloads build the tree and call bind, and bind can also take a root
 * inflated elsewhere. bind requires all six children and throws on the first missing one, so any
 * binding it returns has every field set.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.avatar.MaterialAvatarView;

public final class ViewCardsheetNameBinding implements ViewBinding {
  /**
   * bind casts the given root to RelativeLayout; a root of another class fails with
   * ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MaterialAvatarView avatar;

  /**
   * A child found by its own id, distinct from the RelativeLayout root, even though both have the
   * same type.
   */
  @NonNull
  public final RelativeLayout avatarBlock;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView lockedImage;

  @NonNull
  public final TextView name;

  /**
   * The view with id names, a LinearLayout, is a separate field from name, a TextView; each field
   * is checked against the class of the view under its id.
   */
  @NonNull
  public final LinearLayout names;

  private ViewCardsheetNameBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialAvatarView avatar, @NonNull RelativeLayout avatarBlock,
      @NonNull TextView description, @NonNull ImageView lockedImage, @NonNull TextView name,
      @NonNull LinearLayout names) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.avatarBlock = avatarBlock;
    this.description = description;
    this.lockedImage = lockedImage;
    this.name = name;
    this.names = names;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCardsheetNameBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's XML layout params are not resolved against a container, and the
    // view stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCardsheetNameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching is done below, so attachToParent true with
    // a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.view_cardsheet_name, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCardsheetNameBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its id.
    int id;
    // The six lookups run in this fixed order and stop at the first gap. For example, if
    // description and names are both absent, the message names description.
    missingId: {
      id = R.id.avatar;
      MaterialAvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.avatarBlock;
      RelativeLayout avatarBlock = ViewBindings.findChildViewById(rootView, id);
      if (avatarBlock == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.locked_image;
      ImageView lockedImage = ViewBindings.findChildViewById(rootView, id);
      if (lockedImage == null) {
        break missingId;
      }

      // R.id.name also appears in other layouts, but the search is confined to this root's
      // children, so views with that id elsewhere are not matched.
      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.names;
      LinearLayout names = ViewBindings.findChildViewById(rootView, id);
      if (names == null) {
        break missingId;
      }

      // Reached only after all six lookups succeeded.
      return new ViewCardsheetNameBinding((RelativeLayout) rootView, avatar, avatarBlock,
          description, lockedImage, name, names);
    }
    // Reports the full resource name of the failed id, such as
    // com.pelmebex.talker:id/locked_image.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
