/*
 * Binds the chat list row layout, whose root is a LinearLayout, to sixteen typed child views held
 * in public final fields. The inflate overloads create the layout and pass its root to bind. bind
 * looks up each child by id in a fixed order and builds the object only when every lookup
 * succeeds. If any child is absent, it throws a NullPointerException naming that id rather than
 * returning a partial binding. Once built, the object holds only references and does not change
 * the views itself.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.avatar.MaterialAvatarView;

public final class ViewChatListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as MaterialAvatarView, so the view with this id must be that class or a subclass, or
   * the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final MaterialAvatarView avatar;

  @NonNull
  public final ImageView avatarVksBadge;

  @NonNull
  public final ImageView avatarVksFrame;

  @NonNull
  public final ImageView deliveryState;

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

  @NonNull
  public final ImageView pinnedFlag;

  @NonNull
  public final LinearLayout selector;

  @NonNull
  public final ProgressBar sendingIndicator;

  @NonNull
  public final TextView time;

  @NonNull
  public final RelativeLayout unreadCount;

  @NonNull
  public final TextView unreadCountText;

  @NonNull
  public final RelativeLayout unreadMention;

  /**
   * Private, so bind is the only way in, and each argument has already been checked for null
   * there.
   */
  private ViewChatListItemBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialAvatarView avatar, @NonNull ImageView avatarVksBadge,
      @NonNull ImageView avatarVksFrame, @NonNull ImageView deliveryState,
      @NonNull TextView lastAuthor, @NonNull ImageView lastIcon, @NonNull TextView lastText,
      @NonNull TextView layoutHeightFixer, @NonNull TextView name, @NonNull ImageView pinnedFlag,
      @NonNull LinearLayout selector, @NonNull ProgressBar sendingIndicator,
      @NonNull TextView time, @NonNull RelativeLayout unreadCount,
      @NonNull TextView unreadCountText, @NonNull RelativeLayout unreadMention) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.avatarVksBadge = avatarVksBadge;
    this.avatarVksFrame = avatarVksFrame;
    this.deliveryState = deliveryState;
    this.lastAuthor = lastAuthor;
    this.lastIcon = lastIcon;
    this.lastText = lastText;
    this.layoutHeightFixer = layoutHeightFixer;
    this.name = name;
    this.pinnedFlag = pinnedFlag;
    this.selector = selector;
    this.sendingIndicator = sendingIndicator;
    this.time = time;
    this.unreadCount = unreadCount;
    this.unreadCountText = unreadCountText;
    this.unreadMention = unreadMention;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no layout params from a parent and stays detached, so the caller
   * must add it to a hierarchy.
   */
  @NonNull
  public static ViewChatListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned value as the row root itself; with attachToParent true a null
    // parent would fail at addView, so that flag needs a real parent.
    View root = inflater.inflate(R.layout.view_chat_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any row root, whether it came from inflate or from a recycled or externally inflated
   * view, as long as the root is a LinearLayout holding all sixteen ids.
   */
  @NonNull
  public static ViewChatListItemBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error
    int id;
    // Each step stores its id before searching, so a break carries that id out of the block to the
    // throw below; the return inside is reached only when all sixteen lookups succeed.
    missingId: {
      id = R.id.avatar;
      // findChildViewById searches the views under rootView, not rootView itself, and yields null
      // when the id is not there, which triggers the break.
      MaterialAvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.avatarVksBadge;
      ImageView avatarVksBadge = ViewBindings.findChildViewById(rootView, id);
      if (avatarVksBadge == null) {
        break missingId;
      }

      id = R.id.avatarVksFrame;
      ImageView avatarVksFrame = ViewBindings.findChildViewById(rootView, id);
      if (avatarVksFrame == null) {
        break missingId;
      }

      id = R.id.delivery_state;
      ImageView deliveryState = ViewBindings.findChildViewById(rootView, id);
      if (deliveryState == null) {
        break missingId;
      }

      id = R.id.last_author;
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

      id = R.id.pinned_flag;
      ImageView pinnedFlag = ViewBindings.findChildViewById(rootView, id);
      if (pinnedFlag == null) {
        break missingId;
      }

      id = R.id.selector;
      // This LinearLayout is a child found by id, separate from the LinearLayout root passed to
      // the constructor.
      LinearLayout selector = ViewBindings.findChildViewById(rootView, id);
      if (selector == null) {
        break missingId;
      }

      id = R.id.sending_indicator;
      ProgressBar sendingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (sendingIndicator == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = R.id.unread_count;
      RelativeLayout unreadCount = ViewBindings.findChildViewById(rootView, id);
      if (unreadCount == null) {
        break missingId;
      }

      id = R.id.unread_count_text;
      TextView unreadCountText = ViewBindings.findChildViewById(rootView, id);
      if (unreadCountText == null) {
        break missingId;
      }

      id = R.id.unread_mention;
      RelativeLayout unreadMention = ViewBindings.findChildViewById(rootView, id);
      if (unreadMention == null) {
        break missingId;
      }

      // Only the root is cast here; the children were cast at assignment. A root of another type
      // throws ClassCastException, not the NullPointerException used for missing ids.
      return new ViewChatListItemBinding((LinearLayout) rootView, avatar, avatarVksBadge,
          avatarVksFrame, deliveryState, lastAuthor, lastIcon, lastText, layoutHeightFixer, name,
          pinnedFlag, selector, sendingIndicator, time, unreadCount, unreadCountText,
          unreadMention);
    }
    // getResourceName gives the full name, for example com.pelmebex.talker:id/unread_mention, and
    // that is what the message shows.
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break. A layout that lacks, say, both name and time reports name,
    // because name is searched first.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
