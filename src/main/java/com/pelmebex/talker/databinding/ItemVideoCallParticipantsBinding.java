/*
 * Gives typed access to one row of the item_video_call_participants layout under a
 * LinearLayoutCompat root. The row holds an avatar, a handUpBadge image, a join progress bar, kick
 * and mute images and a name text. Both inflate overloads end in bind, which resolves the six
 * children by id in a fixed order and constructs the binding only when all are found. A missing
 * child stops the search and raises a NullPointerException naming it.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.avatar.MaterialAvatarView;

public final class ItemVideoCallParticipantsBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final MaterialAvatarView avatar;

  @NonNull
  public final ImageView handUpBadge;

  @NonNull
  public final ProgressBar joinProgress;

  @NonNull
  public final ImageView kick;

  @NonNull
  public final ImageView mute;

  @NonNull
  public final TextView name;

  private ItemVideoCallParticipantsBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull MaterialAvatarView avatar, @NonNull ImageView handUpBadge,
      @NonNull ProgressBar joinProgress, @NonNull ImageView kick, @NonNull ImageView mute,
      @NonNull TextView name) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.handUpBadge = handUpBadge;
    this.joinProgress = joinProgress;
    this.kick = kick;
    this.mute = mute;
    this.name = name;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVideoCallParticipantsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVideoCallParticipantsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached; the root is added to parent only on request, which then requires parent
    // to be non-null.
    View root = inflater.inflate(R.layout.item_video_call_participants, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVideoCallParticipantsBinding bind(@NonNull View rootView) {
    // A missing child view breaks out to report its id.
    int id;
    // The order avatar, handUpBadge, joinProgress, kick, mute, name decides which id is reported
    // when several are absent. For example, with both kick and name missing, kick is named.
    missingId: {
      id = R.id.avatar;
      // The type comes from the declared variable, so a child with this id but an incompatible
      // class fails with ClassCastException rather than yielding null.
      MaterialAvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.handUpBadge;
      ImageView handUpBadge = ViewBindings.findChildViewById(rootView, id);
      if (handUpBadge == null) {
        break missingId;
      }

      id = R.id.joinProgress;
      ProgressBar joinProgress = ViewBindings.findChildViewById(rootView, id);
      if (joinProgress == null) {
        break missingId;
      }

      id = R.id.kick;
      ImageView kick = ViewBindings.findChildViewById(rootView, id);
      if (kick == null) {
        break missingId;
      }

      id = R.id.mute;
      ImageView mute = ViewBindings.findChildViewById(rootView, id);
      if (mute == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // The LinearLayoutCompat cast is done only after all six children are found, so a root of
      // another type fails here.
      return new ItemVideoCallParticipantsBinding((LinearLayoutCompat) rootView, avatar, handUpBadge,
          joinProgress, kick, mute, name);
    }
    // Example message: "Missing required view with ID: com.pelmebex.talker:id/kick" when kick is the
    // first absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
