/*
 * Binds the view_webchat_list_item layout, a LinearLayout root with eleven required children, to
 * final fields. The children are a MaterialAvatarView, six TextViews, three ImageViews and a
 * LinearLayout. inflate creates the root, optionally adds it to a parent and passes it to bind.
 * bind looks up each child by id in a fixed order and returns a binding only when every one is
 * present; otherwise it throws a NullPointerException naming the first missing id. The fields are
 * assigned once and never change.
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

public final class ViewWebchatListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialAvatarView avatar;

  /**
   * Several layout ids use underscores, such as last_author, while the fields use camel case; the
   * error message shows the layout name, not the field name.
   */
  @NonNull
  public final TextView lastAuthor;

  @NonNull
  public final ImageView lastIcon;

  @NonNull
  public final TextView lastText;

  @NonNull
  public final TextView layoutHeightFixer;

  @NonNull
  public final TextView name;

  /**
   * selector is a LinearLayout child found by id; it is a separate object from the root
   * LinearLayout returned by getRoot.
   */
  @NonNull
  public final LinearLayout selector;

  @NonNull
  public final ImageView source;

  @NonNull
  public final ImageView status;

  @NonNull
  public final TextView time;

  @NonNull
  public final TextView unreadCount;

  private ViewWebchatListItemBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialAvatarView avatar, @NonNull TextView lastAuthor,
      @NonNull ImageView lastIcon, @NonNull TextView lastText,
      @NonNull TextView layoutHeightFixer, @NonNull TextView name, @NonNull LinearLayout selector,
      @NonNull ImageView source, @NonNull ImageView status, @NonNull TextView time,
      @NonNull TextView unreadCount) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.lastAuthor = lastAuthor;
    this.lastIcon = lastIcon;
    this.lastText = lastText;
    this.layoutHeightFixer = layoutHeightFixer;
    this.name = name;
    this.selector = selector;
    this.source = source;
    this.status = status;
    this.time = time;
    this.unreadCount = unreadCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewWebchatListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the caller must add getRoot to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewWebchatListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns this layout's root and not the parent. When
    // attachToParent is true, parent must be non-null for the addView call.
    View root = inflater.inflate(R.layout.view_webchat_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewWebchatListItemBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run from avatar to unread_count, and the first null stops the sequence. For example,
    // if both last_text and time are absent, the message names last_text.
    missingId: {
      id = R.id.avatar;
      // findChildViewById searches the root's children and their subtrees; if two children share
      // an id, the one under the earlier child wins.
      MaterialAvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.last_author;
      // The assignment casts the generic result, so a view with this id but not a TextView throws
      // ClassCastException rather than the missing-id message.
      TextView lastAuthor = ViewBindings.findChildViewById(rootView, id);
      if (lastAuthor == null) {
        break missingId;
      }

      id = R.id.last_icon;
      ImageView lastIcon = ViewBindings.findChildViewById(rootView, id);
      if (lastIcon == null) {
        break missingId;
      }

      id = R.id.last_text;
      TextView lastText = ViewBindings.findChildViewById(rootView, id);
      if (lastText == null) {
        break missingId;
      }

      id = R.id.layout_height_fixer;
      TextView layoutHeightFixer = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeightFixer == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.selector;
      LinearLayout selector = ViewBindings.findChildViewById(rootView, id);
      if (selector == null) {
        break missingId;
      }

      id = R.id.source;
      ImageView source = ViewBindings.findChildViewById(rootView, id);
      if (source == null) {
        break missingId;
      }

      id = R.id.status;
      ImageView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = R.id.unread_count;
      TextView unreadCount = ViewBindings.findChildViewById(rootView, id);
      if (unreadCount == null) {
        break missingId;
      }

      // All eleven children were found at this point; the cast requires the layout root to be a
      // LinearLayout.
      return new ViewWebchatListItemBinding((LinearLayout) rootView, avatar, lastAuthor, lastIcon,
          lastText, layoutHeightFixer, name, selector, source, status, time, unreadCount);
    }
    // The name comes from the layout resources, so a missing unread_count is reported under the id
    // unread_count.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
