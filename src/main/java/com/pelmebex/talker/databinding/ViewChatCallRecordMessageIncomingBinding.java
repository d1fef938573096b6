/*
 * Binds the incoming call-record message layout to typed fields. inflate builds the view tree from
 * R.layout.view_chat_call_record_message_incoming and passes its root to bind. bind looks up seven
 * required child views by id and hands them, with the root, to the private constructor. The root
 * must be a SwipeLayout, and it is exposed both through getRoot and through the swipeLayout field.
 * Each field is assigned once in the constructor and never changes, so a binding stays tied to the
 * one view tree it was built from.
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

public final class ViewChatCallRecordMessageIncomingBinding implements ViewBinding {
  /**
   * Holds the same object as swipeLayout, because bind passes the cast root for both.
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
  public final TextView fileName;

  @NonNull
  public final ImageView fileTypeIcon;

  @NonNull
  public final CircularProgressButton progressIndicator;

  @NonNull
  public final ImageView rightView;

  /**
   * Public handle on the root SwipeLayout; it is the object getRoot returns.
   */
  @NonNull
  public final SwipeLayout swipeLayout;

  private ViewChatCallRecordMessageIncomingBinding(@NonNull SwipeLayout rootView,
      @NonNull MaterialAvatarView avatar, @NonNull LinearLayout bubble,
      @NonNull TintedLinearLayout dragItem, @NonNull TextView fileName,
      @NonNull ImageView fileTypeIcon, @NonNull CircularProgressButton progressIndicator,
      @NonNull ImageView rightView, @NonNull SwipeLayout swipeLayout) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.bubble = bubble;
    this.dragItem = dragItem;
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
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static ViewChatCallRecordMessageIncomingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent goes to the inflater but attach is always false there, so the parent only supplies
   * layout params and attaching is done afterwards by addView. When attachToParent is true, parent
   * must be non-null because addView is called on it.
   */
  @NonNull
  public static ViewChatCallRecordMessageIncomingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_chat_call_record_message_incoming, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts a view from either inflate or an existing tree. It fails with NullPointerException
   * naming the first absent id, or with ClassCastException if rootView is not a SwipeLayout.
   */
  @NonNull
  public static ViewChatCallRecordMessageIncomingBinding bind(@NonNull View rootView) {
    // On the first missing child view, breaks out with its id.
    int id;
    // id is set before each lookup so that after a break it still holds the id that failed. For
    // example, if avatar is found but bubble is not, id equals R.id.bubble and the message names
    // bubble's resource.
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

      // No lookup is made for this one: the root itself serves as swipeLayout, and the code only
      // gets here once all seven children were found.
      SwipeLayout swipeLayout = (SwipeLayout) rootView;

      return new ViewChatCallRecordMessageIncomingBinding((SwipeLayout) rootView, avatar, bubble,
          dragItem, fileName, fileTypeIcon, progressIndicator, rightView, swipeLayout);
    }
    // Turns the numeric id into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
