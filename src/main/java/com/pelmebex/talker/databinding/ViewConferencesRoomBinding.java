/*
 * Binds the view_conferences_room layout: a RelativeLayout root with an avatar, a lock ImageView
 * and two TextViews for name and status. Both inflate overloads reach bind. bind checks the four
 * ids in order and jumps to the error path at the first one that is missing. Only when all four
 * are present does it call the private constructor, so the public fields of any instance are
 * non-null.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.avatar.MaterialAvatarView;

public final class ViewConferencesRoomBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MaterialAvatarView avatar;

  @NonNull
  public final ImageView lockedIcon;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView status;

  private ViewConferencesRoomBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialAvatarView avatar, @NonNull ImageView lockedIcon, @NonNull TextView name,
      @NonNull TextView status) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.lockedIcon = lockedIcon;
    this.name = name;
    this.status = status;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewConferencesRoomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewConferencesRoomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced to false so that the layout root is returned for binding; the parent only
    // supplies LayoutParams. addView attaches afterwards and requires parent to be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.view_conferences_room, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewConferencesRoomBinding bind(@NonNull View rootView) {
    // Each step records the id being looked up, so a missing view can be named in the exception.
    int id;
    // Lookups run in alphabetical order of id name, and that order decides which id is reported
    // when several are missing.
    missingId: {
      id = R.id.avatar;
      MaterialAvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.lockedIcon;
      ImageView lockedIcon = ViewBindings.findChildViewById(rootView, id);
      if (lockedIcon == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // The layout root must be a RelativeLayout; any other root throws ClassCastException here,
      // after all four children were found.
      return new ViewConferencesRoomBinding((RelativeLayout) rootView, avatar, lockedIcon, name,
          status);
    }
    // id holds the id that was assigned last before the break. For example, if lockedIcon and
    // status are both absent, avatar succeeds, lockedIcon fails, and the message names only
    // lockedIcon, because status is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
