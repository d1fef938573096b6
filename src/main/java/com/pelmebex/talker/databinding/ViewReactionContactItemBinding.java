/*
 * Binds a reaction contact row whose root is a ShimmerLayout. The row holds an avatar, a name
 * text, and views with the ids avatarStub and nameStub. inflate builds the row, optionally
 * attaches it, and calls bind, which looks up the four children in order and stops at the first
 * missing id. The root is exposed twice, through getRoot and through shimmerView, and both refer
 * to the same object.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import io.supercharge.shimmerlayout.ShimmerLayout;

import ellevio.ui.avatar.MaterialAvatarView;

public final class ViewReactionContactItemBinding implements ViewBinding {
  @NonNull
  private final ShimmerLayout rootView;

  @NonNull
  public final MaterialAvatarView avatar;

  @NonNull
  public final View avatarStub;

  @NonNull
  public final TextView name;

  @NonNull
  public final View nameStub;

  /**
   * shimmerView is the root itself rather than a child, so it holds the same object as rootView.
   */
  @NonNull
  public final ShimmerLayout shimmerView;

  private ViewReactionContactItemBinding(@NonNull ShimmerLayout rootView,
      @NonNull MaterialAvatarView avatar, @NonNull View avatarStub, @NonNull TextView name,
      @NonNull View nameStub, @NonNull ShimmerLayout shimmerView) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.avatarStub = avatarStub;
    this.name = name;
    this.nameStub = nameStub;
    this.shimmerView = shimmerView;
  }

  @Override
  @NonNull
  public ShimmerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewReactionContactItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewReactionContactItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach; if attachToParent is true, the addView below does, and parent
    // must then be non-null.
    View root = inflater.inflate(R.layout.view_reaction_contact_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewReactionContactItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The order is avatar, avatarStub, name, nameStub. If the avatar is found and avatarStub is
    // not, id is R.id.avatarStub when the message is built.
    missingId: {
      id = R.id.avatar;
      MaterialAvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.avatarStub;
      View avatarStub = ViewBindings.findChildViewById(rootView, id);
      if (avatarStub == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.nameStub;
      View nameStub = ViewBindings.findChildViewById(rootView, id);
      if (nameStub == null) {
        break missingId;
      }

      // shimmerView needs no lookup because it is the root, so it cannot cause the missing-id
      // path. The cast requires the layout's root to be a ShimmerLayout.
      ShimmerLayout shimmerView = (ShimmerLayout) rootView;

      return new ViewReactionContactItemBinding((ShimmerLayout) rootView, avatar, avatarStub, name,
          nameStub, shimmerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
