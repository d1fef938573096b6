/*
 * Binds the file attachment block layout, whose FrameLayout root is itself the attachment block.
 * inflate builds the tree from R.layout.view_chat_file_block and passes it to bind. bind casts the
 * root, then looks up the file name, file size, type icon and progress button by ID, in that
 * order. A missing child ends binding with a NullPointerException that names the absent ID.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.CircularProgressButton;

// @formatter:off
@SuppressWarnings("all")
public final class ViewChatFileBlockBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout attachmentBlock;

  @NonNull
  public final TextView fileName;

  @NonNull
  public final TextView fileSize;

  @NonNull
  public final ImageView fileTypeIcon;

  @NonNull
  public final CircularProgressButton progressIndicator;

  private ViewChatFileBlockBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout attachmentBlock, @NonNull TextView fileName,
      @NonNull TextView fileSize, @NonNull ImageView fileTypeIcon,
      @NonNull CircularProgressButton progressIndicator) {
    this.rootView = rootView;
    this.attachmentBlock = attachmentBlock;
    this.fileName = fileName;
    this.fileSize = fileSize;
    this.fileTypeIcon = fileTypeIcon;
    this.progressIndicator = progressIndicator;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatFileBlockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatFileBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; the view is attached by addView, and only when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.view_chat_file_block, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatFileBlockBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Runs before any lookup and outside the missing-ID path, so a root that is not a
      // FrameLayout throws ClassCastException before any child is checked.
      FrameLayout attachmentBlock = (FrameLayout) rootView;

      id = R.id.file_name;
      TextView fileName = ViewBindings.findChildViewById(rootView, id);
      if (fileName == null) {
        break missingId;
      }

      id = R.id.file_size;
      TextView fileSize = ViewBindings.findChildViewById(rootView, id);
      if (fileSize == null) {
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

      return new ViewChatFileBlockBinding((FrameLayout) rootView, attachmentBlock, fileName,
          fileSize, fileTypeIcon, progressIndicator);
    }
    // id still holds the last ID tried. If the name, size and icon are present but
    // progress_indicator is absent, the message ends with the resource name of progress_indicator.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
// @formatter:on
