/*
 * Binds the incoming fax message layout to typed fields. inflate builds
 * R.layout.view_chat_fax_message_incoming and hands the root to bind. bind resolves nine required
 * children, among them two fax text views and a CircularProgressButton, and passes them with the
 * root to the private constructor. The root must be a SwipeLayout, and it is exposed both as
 * getRoot() and as swipeLayout. Every field is final and set once, so a binding always refers to
 * the tree it was bound to.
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
import ellevio.ui.elements.CircularProgressButton;
import ellevio.ui.elements.SwipeLayout;
import ellevio.ui.elements.TintedLinearLayout;

public final class ViewChatFaxMessageIncomingBinding implements ViewBinding {
  /**
   * Holds the same object as swipeLayout, since bind passes the cast root for both.
   */
  @NonNull
  private final SwipeLayout rootView;

  @NonNull
  public final MaterialAvatarView avatar;

  @NonNull
  public final LinearLayout bubble;

  @NonNull
  public final TintedLinearLayout dragItem;

  @NonNull
  public final TextView faxStatus;

  @NonNull
  public final TextView faxTitle;

  @NonNull
  public final TextView fileName;

  @NonNull
  public final ImageView fileTypeIcon;

  @NonNull
  public final CircularProgressButton progressIndicator;

  @NonNull
  public final ImageView rightView;

  /**
   * Public handle on the root SwipeLayout; it is the same instance getRoot returns.
   */
  @NonNull
  public final SwipeLayout swipeLayout;

  private ViewChatFaxMessageIncomingBinding(@NonNull SwipeLayout rootView,
      @NonNull MaterialAvatarView avatar, @NonNull LinearLayout bubble,
      @NonNull TintedLinearLayout dragItem, @NonNull TextView faxStatus,
      @NonNull TextView faxTitle, @NonNull TextView fileName, @NonNull ImageView fileTypeIcon,
      @NonNull CircularProgressButton progressIndicator, @NonNull ImageView rightView,
      @NonNull SwipeLayout swipeLayout) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.bubble = bubble;
    this.dragItem = dragItem;
    this.faxStatus = faxStatus;
    this.faxTitle = faxTitle;
    this.fileName = fileName;
    this.fileTypeIcon = fileTypeIcon;
    this.progressIndicator = progressIndicator;
    this.rightView = rightView;
    this.swipeLayout = swipeLayout;
  }

  @Override
  @NonNull
  public SwipeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates detached, with no parent supplying layout params.
   */
  @NonNull
  public static ViewChatFaxMessageIncomingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attach is always passed to the inflater as false, so the parent only supplies layout params
   * and attaching is done by addView afterwards. A true attachToParent therefore requires a
   * non-null parent.
   */
  @NonNull
  public static ViewChatFaxMessageIncomingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_chat_fax_message_incoming, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view tree containing these nine ids. It throws NullPointerException for the first
   * one missing, or ClassCastException if rootView is not a SwipeLayout.
   */
  @NonNull
  public static ViewChatFaxMessageIncomingBinding bind(@NonNull View rootView) {
    // On the first missing child view, breaks out with its id.
    int id;
    // id is assigned before each of the nine lookups, so the break carries out the one that
    // failed. If the first five are present but fileName is missing, id is R.id.file_name, and
    // fileTypeIcon, progressIndicator and rightView are never searched for.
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

      id = R.id.drag_item;
      TintedLinearLayout dragItem = ViewBindings.findChildViewById(rootView, id);
      if (dragItem == null) {
        break missingId;
      }

      id = R.id.fax_status;
      TextView faxStatus = ViewBindings.findChildViewById(rootView, id);
      if (faxStatus == null) {
        break missingId;
      }

      id = R.id.fax_title;
      TextView faxTitle = ViewBindings.findChildViewById(rootView, id);
      if (faxTitle == null) {
        break missingId;
      }

      id = R.id.file_name;
      TextView fileName = ViewBindings.findChildViewById(rootView, id);
      if (fileName == null) {
        break missingId;
      }

      id = R.id.file_type_icon;
      ImageView fileTypeIcon = ViewBindings.findChildViewById(rootView, id);
      if (fileTypeIcon == null) {
        break missingId;
      }

      id = R.id.progress_indicator;
      CircularProgressButton progressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      id = R.id.right_view;
      ImageView rightView = ViewBindings.findChildViewById(rootView, id);
      if (rightView == null) {
        break missingId;
      }

      // No search is made for this one: the root itself becomes swipeLayout, reached only once all
      // nine children exist.
      SwipeLayout swipeLayout = (SwipeLayout) rootView;

      return new ViewChatFaxMessageIncomingBinding((SwipeLayout) rootView, avatar, bubble, dragItem,
          faxStatus, faxTitle, fileName, fileTypeIcon, progressIndicator, rightView, swipeLayout);
    }
    // Maps the failing id to its resource name so the exception identifies the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
