/*
 * Binds the incoming contact message layout to typed fields. inflate builds
 * R.layout.view_chat_contact_message_incoming and forwards the root to bind. bind finds seven
 * required children, among them the avatar and two name text views, then builds the binding
 * through the private constructor. The root has to be a SwipeLayout, and it is reachable both as
 * getRoot() and as swipeLayout. All fields are final and set once.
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
import ellevio.ui.elements.SwipeLayout;
import ellevio.ui.elements.TintedLinearLayout;

public final class ViewChatContactMessageIncomingBinding implements ViewBinding {
  /**
   * Shares its object with swipeLayout; bind casts the root once and passes it twice.
   */
  @NonNull
  private final SwipeLayout rootView;

  @NonNull
  public final MaterialAvatarView avatar;

  @NonNull
  public final LinearLayout bubble;

  @NonNull
  public final TextView contactFirstName;

  @NonNull
  public final TextView contactLastName;

  @NonNull
  public final TintedLinearLayout dragItem;

  @NonNull
  public final ImageView fileTypeIcon;

  @NonNull
  public final ImageView rightView;

  /**
   * Public reference to the root SwipeLayout; it is the same instance as getRoot().
   */
  @NonNull
  public final SwipeLayout swipeLayout;

  private ViewChatContactMessageIncomingBinding(@NonNull SwipeLayout rootView,
      @NonNull MaterialAvatarView avatar, @NonNull LinearLayout bubble,
      @NonNull TextView contactFirstName, @NonNull TextView contactLastName,
      @NonNull TintedLinearLayout dragItem, @NonNull ImageView fileTypeIcon,
      @NonNull ImageView rightView, @NonNull SwipeLayout swipeLayout) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.bubble = bubble;
    this.contactFirstName = contactFirstName;
    this.contactLastName = contactLastName;
    this.dragItem = dragItem;
    this.fileTypeIcon = fileTypeIcon;
    this.rightView = rightView;
    this.swipeLayout = swipeLayout;
  }

  @Override
  @NonNull
  public SwipeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates detached, with no parent to take layout params from.
   */
  @NonNull
  public static ViewChatContactMessageIncomingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attach is always passed to the inflater as false, so the parent only provides layout params;
   * if attachToParent is true, the root is added afterwards by addView, which needs a non-null
   * parent.
   */
  @NonNull
  public static ViewChatContactMessageIncomingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_chat_contact_message_incoming, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree holding these ids. It throws NullPointerException for the first id not
   * found, or ClassCastException if rootView is not a SwipeLayout.
   */
  @NonNull
  public static ViewChatContactMessageIncomingBinding bind(@NonNull View rootView) {
    // On the first missing child view, breaks out with its id.
    int id;
    // id is written before each lookup so the break carries the failing id out of the block. For
    // instance, with avatar, bubble and contactFirstName present but contactLastName absent, id is
    // R.id.contact_last_name when the code below runs.
    missingId: {
      id = R.id.avatar;
      MaterialAvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.bubble;
      LinearLayout bubble = ViewBindings.findChildViewById(rootView, id);
      if (bubble == null) {
        break missingId;
      }

      id = R.id.contact_first_name;
      TextView contactFirstName = ViewBindings.findChildViewById(rootView, id);
      if (contactFirstName == null) {
        break missingId;
      }

      id = R.id.contact_last_name;
      TextView contactLastName = ViewBindings.findChildViewById(rootView, id);
      if (contactLastName == null) {
        break missingId;
      }

      id = R.id.drag_item;
      TintedLinearLayout dragItem = ViewBindings.findChildViewById(rootView, id);
      if (dragItem == null) {
        break missingId;
      }

      id = R.id.file_type_icon;
      ImageView fileTypeIcon = ViewBindings.findChildViewById(rootView, id);
      if (fileTypeIcon == null) {
        break missingId;
      }

      id = R.id.right_view;
      ImageView rightView = ViewBindings.findChildViewById(rootView, id);
      if (rightView == null) {
        break missingId;
      }

      // The root is used directly rather than looked up, and this point is reached only after all
      // seven children were found.
      SwipeLayout swipeLayout = (SwipeLayout) rootView;

      return new ViewChatContactMessageIncomingBinding((SwipeLayout) rootView, avatar, bubble,
          contactFirstName, contactLastName, dragItem, fileTypeIcon, rightView, swipeLayout);
    }
    // Resolves the failing id to its resource name so the exception says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
