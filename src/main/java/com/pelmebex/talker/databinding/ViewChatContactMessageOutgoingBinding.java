/*
 * Binds the outgoing contact message layout to typed fields. inflate builds
 * R.layout.view_chat_contact_message_outgoing and hands the root to bind. bind finds seven
 * required children: bubble, both contact name views, dragItem, fileTypeIcon, rightView and
 * sendingFailed. It then passes them, with the root, to the private constructor. The root must be
 * a SwipeLayout, and it is exposed as both getRoot() and swipeLayout. Fields are final and
 * assigned only there.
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

import ellevio.ui.elements.SwipeLayout;
import ellevio.ui.elements.TintedLinearLayout;

public final class ViewChatContactMessageOutgoingBinding implements ViewBinding {
  /**
   * Same instance as swipeLayout, taken from the single cast of the root in bind.
   */
  @NonNull
  private final SwipeLayout rootView;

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

  @NonNull
  public final ImageView sendingFailed;

  /**
   * Public access to the root SwipeLayout; it is the same object getRoot returns.
   */
  @NonNull
  public final SwipeLayout swipeLayout;

  private ViewChatContactMessageOutgoingBinding(@NonNull SwipeLayout rootView,
      @NonNull LinearLayout bubble, @NonNull TextView contactFirstName,
      @NonNull TextView contactLastName, @NonNull TintedLinearLayout dragItem,
      @NonNull ImageView fileTypeIcon, @NonNull ImageView rightView,
      @NonNull ImageView sendingFailed, @NonNull SwipeLayout swipeLayout) {
    this.rootView = rootView;
    this.bubble = bubble;
    this.contactFirstName = contactFirstName;
    this.contactLastName = contactLastName;
    this.dragItem = dragItem;
    this.fileTypeIcon = fileTypeIcon;
    this.rightView = rightView;
    this.sendingFailed = sendingFailed;
    this.swipeLayout = swipeLayout;
  }

  @Override
  @NonNull
  public SwipeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root is detached and has no container layout params.
   */
  @NonNull
  public static ViewChatContactMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is told not to attach, so parent only shapes layout params; attaching is a
   * separate addView step. That step needs a non-null parent whenever attachToParent is true.
   */
  @NonNull
  public static ViewChatContactMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_chat_contact_message_outgoing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first required id not present, or ClassCastException if
   * rootView is not a SwipeLayout.
   */
  @NonNull
  public static ViewChatContactMessageOutgoingBinding bind(@NonNull View rootView) {
    // On the first missing child view, breaks out with its id.
    int id;
    // Before each lookup, id is set to the id being searched, so a break leaves the failing one
    // behind. If everything up to rightView resolves but sendingFailed does not, id ends as
    // R.id.sending_failed.
    missingId: {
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

      id = R.id.sending_failed;
      ImageView sendingFailed = ViewBindings.findChildViewById(rootView, id);
      if (sendingFailed == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded; the root doubles as swipeLayout without any
      // search.
      SwipeLayout swipeLayout = (SwipeLayout) rootView;

      return new ViewChatContactMessageOutgoingBinding((SwipeLayout) rootView, bubble,
          contactFirstName, contactLastName, dragItem, fileTypeIcon, rightView, sendingFailed,
          swipeLayout);
    }
    // Converts the failing id into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
