/*
 * Binds a read-by list item: a FrameLayout root with an avatar view and a name text. inflate
 * creates the item, optionally adds it to a parent, and passes it to bind. bind finds both
 * children by id and throws with the missing id's name if either is absent.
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

import ellevio.ui.avatar.MaterialAvatarView;

public final class ViewReadbyListItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * The layout element with this id must be a MaterialAvatarView or a subclass.
   */
  @NonNull
  public final MaterialAvatarView avatarView;

  @NonNull
  public final TextView nameView;

  private ViewReadbyListItemBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialAvatarView avatarView, @NonNull TextView nameView) {
    this.rootView = rootView;
    this.avatarView = avatarView;
    this.nameView = nameView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewReadbyListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a free-standing item with no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewReadbyListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, so the item is attached at most once, by the addView
    // below.
    View root = inflater.inflate(R.layout.view_readby_list_item, parent, false);
    // attachToParent true with a null parent throws here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewReadbyListItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The avatar is checked before the name. If the avatar is present and nameView is missing, id
    // ends at R.id.nameView, which the message then names.
    missingId: {
      id = R.id.avatarView;
      MaterialAvatarView avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }

      id = R.id.nameView;
      TextView nameView = ViewBindings.findChildViewById(rootView, id);
      if (nameView == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast to succeed.
      return new ViewReadbyListItemBinding((FrameLayout) rootView, avatarView, nameView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
