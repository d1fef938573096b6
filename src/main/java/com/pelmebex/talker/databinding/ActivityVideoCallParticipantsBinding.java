/*
 * Wraps the views of the activity_video_call_participants layout so callers reach its invite link
 * row, participant list and buttons through typed fields instead of repeated lookups. Both inflate
 * overloads inflate the layout and end in bind; a caller that already has the inflated root can
 * call bind directly. bind resolves each child by ID in a fixed order and builds the instance only
 * when every one exists, otherwise it throws naming the first missing ID. The root must be a
 * LinearLayoutCompat and is exposed both by getRoot and as participantsBottomSheet.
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
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ActivityVideoCallParticipantsBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final ImageView copy;

  @NonNull
  public final TextView hint;

  @NonNull
  public final TextView invite;

  @NonNull
  public final TextView link;

  @NonNull
  public final RelativeLayout linkInfo;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final LinearLayoutCompat participantsBottomSheet;

  @NonNull
  public final ImageView share;

  @NonNull
  public final TextView title;

  /**
   * Private, so instances come only from bind, which passes each view only after finding it and
   * casting it to the declared type.
   */
  private ActivityVideoCallParticipantsBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull ImageView closeButton, @NonNull ImageView copy, @NonNull TextView hint,
      @NonNull TextView invite, @NonNull TextView link, @NonNull RelativeLayout linkInfo,
      @NonNull RecyclerView list, @NonNull LinearLayoutCompat participantsBottomSheet,
      @NonNull ImageView share, @NonNull TextView title) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.copy = copy;
    this.hint = hint;
    this.invite = invite;
    this.link = link;
    this.linkInfo = linkInfo;
    this.list = list;
    this.participantsBottomSheet = participantsBottomSheet;
    this.share = share;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoCallParticipantsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is not attached and gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoCallParticipantsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false means the inflater uses parent only for layout params, and attaching is done
    // by hand below; with attachToParent true, parent must be non-null or addView fails.
    View root = inflater.inflate(R.layout.activity_video_call_participants, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoCallParticipantsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its ID in id before searching, so breaking out of this block leaves id
    // holding exactly the ID that was not found; for example, if copy is absent, id is R.id.copy
    // when control reaches the throw.
    missingId: {
      id = R.id.closeButton;
      // The result type is inferred from the variable, so a view with this ID but of another class
      // fails with a ClassCastException rather than returning null.
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.copy;
      ImageView copy = ViewBindings.findChildViewById(rootView, id);
      if (copy == null) {
        break missingId;
      }

      id = R.id.hint;
      TextView hint = ViewBindings.findChildViewById(rootView, id);
      if (hint == null) {
        break missingId;
      }

      id = R.id.invite;
      TextView invite = ViewBindings.findChildViewById(rootView, id);
      if (invite == null) {
        break missingId;
      }

      id = R.id.link;
      TextView link = ViewBindings.findChildViewById(rootView, id);
      if (link == null) {
        break missingId;
      }

      id = R.id.linkInfo;
      RelativeLayout linkInfo = ViewBindings.findChildViewById(rootView, id);
      if (linkInfo == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // The bottom sheet is the root view itself, so it needs no lookup and cannot be missing; a
      // root that is not a LinearLayoutCompat fails this cast.
      LinearLayoutCompat participantsBottomSheet = (LinearLayoutCompat) rootView;

      id = R.id.share;
      ImageView share = ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ActivityVideoCallParticipantsBinding((LinearLayoutCompat) rootView, closeButton,
          copy, hint, invite, link, linkInfo, list, participantsBottomSheet, share, title);
    }
    // Reached only through a break; converts the numeric ID into its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
