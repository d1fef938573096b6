/*
 * Binds the outgoing fax message layout to typed fields so callers can reach its child views
 * without repeated findViewById calls. inflate builds the tree from
 * R.layout.view_chat_fax_message_outgoing, adds it to a parent if asked, and passes the root to
 * bind. bind looks up nine child views by ID, in a fixed order, and stores them with the
 * SwipeLayout root. Lookups stop at the first absent ID and bind throws, so a returned instance
 * never holds a null view.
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

import ellevio.ui.elements.CircularProgressButton;
import ellevio.ui.elements.SwipeLayout;
import ellevio.ui.elements.TintedLinearLayout;

// @formatter:off
@SuppressWarnings("all")
public final class ViewChatFaxMessageOutgoingBinding implements ViewBinding {
  @NonNull
  private final SwipeLayout rootView;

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

  @NonNull
  public final ImageView sendingFailed;

  /**
   * Same object as rootView, because bind casts the one root view for both fields, so a change
   * made through swipeLayout is seen through getRoot() too.
   */
  @NonNull
  public final SwipeLayout swipeLayout;

  private ViewChatFaxMessageOutgoingBinding(@NonNull SwipeLayout rootView,
      @NonNull LinearLayout bubble, @NonNull TintedLinearLayout dragItem,
      @NonNull TextView faxStatus, @NonNull TextView faxTitle, @NonNull TextView fileName,
      @NonNull ImageView fileTypeIcon, @NonNull CircularProgressButton progressIndicator,
      @NonNull ImageView rightView, @NonNull ImageView sendingFailed,
      @NonNull SwipeLayout swipeLayout) {
    this.rootView = rootView;
    this.bubble = bubble;
    this.dragItem = dragItem;
    this.faxStatus = faxStatus;
    this.faxTitle = faxTitle;
    this.fileName = fileName;
    this.fileTypeIcon = fileTypeIcon;
    this.progressIndicator = progressIndicator;
    this.rightView = rightView;
    this.sendingFailed = sendingFailed;
    this.swipeLayout = swipeLayout;
  }

  @Override
  @NonNull
  public SwipeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatFaxMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout params are not built for any container, and the caller has
    // to add getRoot() to a view hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatFaxMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can create the root's layout params; attachToRoot
    // stays false and attaching is left to the addView call below.
    View root = inflater.inflate(R.layout.view_chat_fax_message_outgoing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatFaxMessageOutgoingBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so after a break it names the view that was not
    // found. For example, if bubble, drag_item and fax_status are found but fax_title is not, id
    // equals R.id.fax_title at the break.
    int id;
    // Each failed lookup breaks out of this labeled block to the throw below, so reaching the
    // return means every required child was found.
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

      id = R.id.sending_failed;
      ImageView sendingFailed = ViewBindings.findChildViewById(rootView, id);
      if (sendingFailed == null) {
        break missingId;
      }

      // The root itself is the swipe layout, so no ID lookup is done for it; a root of any other
      // type fails here with ClassCastException, not with the missing-view error.
      SwipeLayout swipeLayout = (SwipeLayout) rootView;

      return new ViewChatFaxMessageOutgoingBinding((SwipeLayout) rootView, bubble, dragItem,
          faxStatus, faxTitle, fileName, fileTypeIcon, progressIndicator, rightView, sendingFailed,
          swipeLayout);
    }
    // Turns the numeric ID into its resource name, such as com.pelmebex.talker:id/fax_title, so
    // the NullPointerException says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
// @formatter:on
