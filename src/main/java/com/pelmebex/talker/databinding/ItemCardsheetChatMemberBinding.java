/*
 * Binds the item_cardsheet_chat_member layout. inflate builds the tree and passes it to bind,
 * which finds five required children by id: an avatar, two text views, an image and a nested
 * LinearLayout. bind then hands them, with the root, to the private constructor. Since bind is the
 * only path to an instance, every field is set and non-null once one exists. A missing child ends
 * in a NullPointerException naming its id.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.avatar.MaterialAvatarView;

public final class ItemCardsheetChatMemberBinding implements ViewBinding {
  /**
   * Same object as the public rootView field. getRoot returns this one.
   */
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final MaterialAvatarView avatar;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageView rightIcon;

  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView subtitle;

  private ItemCardsheetChatMemberBinding(@NonNull LinearLayout root,
      @NonNull MaterialAvatarView avatar, @NonNull LinearLayout linearLayout,
      @NonNull TextView name, @NonNull ImageView rightIcon, @NonNull LinearLayout rootView,
      @NonNull TextView subtitle) {
    this.root = root;
    this.avatar = avatar;
    this.linearLayout = linearLayout;
    this.name = name;
    this.rightIcon = rightIcon;
    this.rootView = rootView;
    this.subtitle = subtitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static ItemCardsheetChatMemberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCardsheetChatMemberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the root take layout params of the parent's
    // type. The manual addView then attaches it, which needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_cardsheet_chat_member, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCardsheetChatMemberBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before every lookup, so when a lookup returns null and breaks out, id is
    // the resource reported below. The lookups run in this order, so avatar is reported ahead of
    // name when both are absent.
    missingId: {
      id = R.id.avatar;
      MaterialAvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.rightIcon;
      ImageView rightIcon = ViewBindings.findChildViewById(rootView, id);
      if (rightIcon == null) {
        break missingId;
      }

      // Unchecked cast: the layout's root must be a LinearLayout or this throws
      // ClassCastException, before subtitle is looked up.
      LinearLayout rootView_ = (LinearLayout) rootView;

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      return new ItemCardsheetChatMemberBinding((LinearLayout) rootView, avatar, linearLayout, name,
          rightIcon, rootView_, subtitle);
    }
    // Only a break reaches this line. The resource name of the last assigned id becomes the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
