/*
 * Binds the chat list type dialog, which offers six LinearLayout entries under a FrameLayout root.
 * The public fields give callers direct access to each entry, for example to attach click
 * handlers. bind demands all six ids and fails on the first absent one in its lookup order, so a
 * partial layout never yields a binding.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ChatlistTypeDialogBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout all;

  @NonNull
  public final LinearLayout channels;

  @NonNull
  public final LinearLayout groups;

  @NonNull
  public final LinearLayout pinned;

  @NonNull
  public final LinearLayout roster;

  @NonNull
  public final LinearLayout unread;

  private ChatlistTypeDialogBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout all,
      @NonNull LinearLayout channels, @NonNull LinearLayout groups, @NonNull LinearLayout pinned,
      @NonNull LinearLayout roster, @NonNull LinearLayout unread) {
    this.rootView = rootView;
    this.all = all;
    this.channels = channels;
    this.groups = groups;
    this.pinned = pinned;
    this.roster = roster;
    this.unread = unread;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatlistTypeDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the caller owns placing the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatlistTypeDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false here is fixed. Attaching happens only through the addView below, which keeps the
    // return value this dialog's root rather than the parent.
    View root = inflater.inflate(R.layout.chatlist_type_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatlistTypeDialogBinding bind(@NonNull View rootView) {
    int id;
    // Order of lookups is all, channels, groups, pinned, roster, unread. If only unread is absent,
    // five lookups succeed, id is left at R.id.unread, and the message names that entry.
    missingId: {
      id = R.id.all;
      LinearLayout all = ViewBindings.findChildViewById(rootView, id);
      if (all == null) {
        break missingId;
      }

      id = R.id.channels;
      LinearLayout channels = ViewBindings.findChildViewById(rootView, id);
      if (channels == null) {
        break missingId;
      }

      id = R.id.groups;
      LinearLayout groups = ViewBindings.findChildViewById(rootView, id);
      if (groups == null) {
        break missingId;
      }

      id = R.id.pinned;
      LinearLayout pinned = ViewBindings.findChildViewById(rootView, id);
      if (pinned == null) {
        break missingId;
      }

      id = R.id.roster;
      LinearLayout roster = ViewBindings.findChildViewById(rootView, id);
      if (roster == null) {
        break missingId;
      }

      id = R.id.unread;
      LinearLayout unread = ViewBindings.findChildViewById(rootView, id);
      if (unread == null) {
        break missingId;
      }

      // The root is cast to FrameLayout; a layout with another root type fails with
      // ClassCastException after every child was found.
      return new ChatlistTypeDialogBinding((FrameLayout) rootView, all, channels, groups, pinned,
          roster, unread);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
