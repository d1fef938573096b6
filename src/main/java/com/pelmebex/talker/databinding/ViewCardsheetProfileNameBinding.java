/*
 * Gives typed access to the view_cardsheet_profile_name layout: a RelativeLayout root holding an
 * avatar, an avatar block, an avatar button image, a description, a lock image, a name label, and
 * a names LinearLayout. The inflate overloads build the tree and hand it to bind, and bind can
 * also take a root inflated elsewhere. bind requires all seven children and throws on the first
 * one it cannot find. Fields are final and set only by the private constructor.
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

public final class ViewCardsheetProfileNameBinding implements ViewBinding {
  /**
   * bind casts the given root to RelativeLayout, so a root of another class fails with
   * ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MaterialAvatarView avatar;

  @NonNull
  public final RelativeLayout avatarBlock;

  /**
   * Required like every other child, so a layout without an avatarButton id cannot be bound here
   * at all.
   */
  @NonNull
  public final ImageView avatarButton;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView lockedImage;

  @NonNull
  public final TextView name;

  /**
   * Each field's type is the cast applied to the view under its id in bind, so a mismatched class
   * there fails with ClassCastException.
   */
  @NonNull
  public final LinearLayout names;

  private ViewCardsheetProfileNameBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialAvatarView avatar, @NonNull RelativeLayout avatarBlock,
      @NonNull ImageView avatarButton, @NonNull TextView description,
      @NonNull ImageView lockedImage, @NonNull TextView name, @NonNull LinearLayout names) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.avatarBlock = avatarBlock;
    this.avatarButton = avatarButton;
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
  public static ViewCardsheetProfileNameBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's XML layout params are not resolved against a container, and the
    // view comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCardsheetProfileNameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching happens below, so attachToParent true with
    // a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.view_cardsheet_profile_name, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCardsheetProfileNameBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its id.
    int id;
    // Lookups run avatar, avatarBlock, avatarButton, description, locked_image, name, names. If
    // avatarButton and name are both absent, only avatarButton is reported, because the block
    // exits at the first gap.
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

      // Placed after avatarBlock, so a layout missing both views reports avatarBlock, not this
      // one.
      id = R.id.avatarButton;
      ImageView avatarButton = ViewBindings.findChildViewById(rootView, id);
      if (avatarButton == null) {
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

      // Reached only after all seven lookups found a view, so no constructor argument is null.
      return new ViewCardsheetProfileNameBinding((RelativeLayout) rootView, avatar, avatarBlock,
          avatarButton, description, lockedImage, name, names);
    }
    // id still holds the failed lookup, giving a message naming, for example,
    // com.pelmebex.talker:id/avatarButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
