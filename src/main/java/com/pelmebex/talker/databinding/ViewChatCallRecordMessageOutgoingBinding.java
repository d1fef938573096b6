/*
 * Binds the outgoing call-record message layout to typed fields. Either inflate overload builds
 * the tree from R.layout.view_chat_call_record_message_outgoing and hands it to bind. bind
 * resolves six required children by id, including sendingFailed, and builds the binding through
 * the private constructor. The root must be a SwipeLayout, and it is returned by getRoot and also
 * stored as swipeLayout. Fields are final and set only in the constructor.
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

public final class ViewChatCallRecordMessageOutgoingBinding implements ViewBinding {
  /**
   * The same instance as swipeLayout; both come from one cast of the root in bind.
   */
  @NonNull
  private final SwipeLayout rootView;

  @NonNull
  public final LinearLayout bubble;

  @NonNull
  public final TintedLinearLayout dragItem;

  @NonNull
  public final TextView fileName;

  @NonNull
  public final ImageView fileTypeIcon;

  @NonNull
  public final ImageView rightView;

  @NonNull
  public final ImageView sendingFailed;

  /**
   * Public alias of the root view, equal to getRoot().
   */
  @NonNull
  public final SwipeLayout swipeLayout;

  private ViewChatCallRecordMessageOutgoingBinding(@NonNull SwipeLayout rootView,
      @NonNull LinearLayout bubble, @NonNull TintedLinearLayout dragItem,
      @NonNull TextView fileName, @NonNull ImageView fileTypeIcon, @NonNull ImageView rightView,
      @NonNull ImageView sendingFailed, @NonNull SwipeLayout swipeLayout) {
    this.rootView = rootView;
    this.bubble = bubble;
    this.dragItem = dragItem;
    this.fileName = fileName;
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
   * Shortcut for a detached inflate with no parent.
   */
  @NonNull
  public static ViewChatCallRecordMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is given to the inflater only for layout params, since attach is passed as false;
   * attaching is then done by addView. If attachToParent is true, parent has to be non-null.
   */
  @NonNull
  public static ViewChatCallRecordMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_chat_call_record_message_outgoing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException for the first required id that is absent, and ClassCastException
   * if the root is not a SwipeLayout.
   */
  @NonNull
  public static ViewChatCallRecordMessageOutgoingBinding bind(@NonNull View rootView) {
    // On the first missing child view, breaks out with its id.
    int id;
    // Lookups run in a fixed order, and id is updated before each one. If bubble and dragItem are
    // found but fileName is missing, the break leaves id at R.id.file_name, and the later ids are
    // never checked.
    missingId: {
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

      // Reached only when every lookup above succeeded; the root itself fills the swipeLayout
      // slot.
      SwipeLayout swipeLayout = (SwipeLayout) rootView;

      return new ViewChatCallRecordMessageOutgoingBinding((SwipeLayout) rootView, bubble, dragItem,
          fileName, fileTypeIcon, rightView, sendingFailed, swipeLayout);
    }
    // getResourceName gives a readable name for the failing id in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
