/*
 * Holds the views of the chat_message_fax_block layout: three TextViews, an ImageView, a
 * LinearLayout and a CircularProgressButton under a FrameLayout root. The inflate overloads build
 * the view tree and hand it to bind. bind resolves all six children by id before calling the
 * private constructor, so every public field is set once and is non-null after construction. The
 * file block binding also looks up the file_type_icon, frame and progress_indicator ids.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.CircularProgressButton;

public final class ChatMessageFaxBlockBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView faxName;

  @NonNull
  public final TextView faxStatus;

  @NonNull
  public final TextView faxTitle;

  @NonNull
  public final ImageView fileTypeIcon;

  /**
   * Typed as LinearLayout, so if the layout declares frame as another view type, the assignment in
   * bind fails with ClassCastException.
   */
  @NonNull
  public final LinearLayout frame;

  @NonNull
  public final CircularProgressButton progressIndicator;

  private ChatMessageFaxBlockBinding(@NonNull FrameLayout rootView, @NonNull TextView faxName,
      @NonNull TextView faxStatus, @NonNull TextView faxTitle, @NonNull ImageView fileTypeIcon,
      @NonNull LinearLayout frame, @NonNull CircularProgressButton progressIndicator) {
    this.rootView = rootView;
    this.faxName = faxName;
    this.faxStatus = faxStatus;
    this.faxTitle = faxTitle;
    this.fileTypeIcon = fileTypeIcon;
    this.frame = frame;
    this.progressIndicator = progressIndicator;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatMessageFaxBlockBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent: the root is detached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatMessageFaxBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, and attaching happens after inflation, so both paths
    // reach bind the same way. A true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.chat_message_fax_block, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatMessageFaxBlockBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message.
    int id;
    // The six lookups run in a fixed order, and the first child found missing is the one reported,
    // so an error names only one id even when several are absent.
    missingId: {
      id = R.id.fax_name;
      TextView faxName = ViewBindings.findChildViewById(rootView, id);
      if (faxName == null) {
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

      id = R.id.file_type_icon;
      ImageView fileTypeIcon = ViewBindings.findChildViewById(rootView, id);
      if (fileTypeIcon == null) {
        break missingId;
      }

      id = R.id.frame;
      LinearLayout frame = ViewBindings.findChildViewById(rootView, id);
      if (frame == null) {
        break missingId;
      }

      id = R.id.progress_indicator;
      CircularProgressButton progressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded; the root must be a FrameLayout or the cast
      // throws.
      return new ChatMessageFaxBlockBinding((FrameLayout) rootView, faxName, faxStatus, faxTitle,
          fileTypeIcon, frame, progressIndicator);
    }
    // Resolves the kept id to its full resource name; for example, a missing fax_status view
    // yields a message ending in id/fax_status.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
