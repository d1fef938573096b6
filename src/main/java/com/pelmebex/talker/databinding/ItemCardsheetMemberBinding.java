/*
 * Binds the item_cardsheet_member layout: a LinearLayout root holding an avatar view and a name
 * text view. inflate creates and optionally attaches the tree, then bind finds both children and
 * builds the binding through the private constructor. A missing child makes bind throw a
 * NullPointerException naming its id.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.avatar.MaterialAvatarView;

public final class ItemCardsheetMemberBinding implements ViewBinding {
  /**
   * Same object as the public rootView field. Both come from the single root passed to bind.
   */
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final MaterialAvatarView avatar;

  @NonNull
  public final TextView name;

  @NonNull
  public final LinearLayout rootView;

  private ItemCardsheetMemberBinding(@NonNull LinearLayout root,
      @NonNull MaterialAvatarView avatar, @NonNull TextView name,
      @NonNull LinearLayout rootView) {
    this.root = root;
    this.avatar = avatar;
    this.name = name;
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static ItemCardsheetMemberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCardsheetMemberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching is the separate addView, which needs
    // a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_cardsheet_member, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCardsheetMemberBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup writes id first, so a break reports the first missing child. With both avatar
    // and name absent, avatar is named.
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

      // The root is cast only after both lookups pass, so a non-LinearLayout root throws
      // ClassCastException rather than the missing-id error.
      LinearLayout rootView_ = (LinearLayout) rootView;

      return new ItemCardsheetMemberBinding((LinearLayout) rootView, avatar, name, rootView_);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
