/*
 * Exposes the five child views of the chat_message_file_block layout, whose root is a FrameLayout,
 * as non-null final fields. Callers get an instance from inflate, which inflates the layout and
 * delegates to bind, or they call bind directly on a view that is already inflated. bind checks
 * every child id and throws if any is absent. Its fields match the fax block binding with one
 * TextView fewer, and the two share the file_type_icon, frame and progress_indicator ids.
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

public final class ChatMessageFileBlockBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView fileName;

  @NonNull
  public final TextView fileSize;

  @NonNull
  public final ImageView fileTypeIcon;

  @NonNull
  public final LinearLayout frame;

  @NonNull
  public final CircularProgressButton progressIndicator;

  private ChatMessageFileBlockBinding(@NonNull FrameLayout rootView, @NonNull TextView fileName,
      @NonNull TextView fileSize, @NonNull ImageView fileTypeIcon, @NonNull LinearLayout frame,
      @NonNull CircularProgressButton progressIndicator) {
    this.rootView = rootView;
    this.fileName = fileName;
    this.fileSize = fileSize;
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
  public static ChatMessageFileBlockBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the caller must add the root to a
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatMessageFileBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can derive layout params. The view is added by
    // hand below, and a true attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.chat_message_file_block, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatMessageFileBlockBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message.
    int id;
    // Each lookup is tried once in field order. For a view holding only file_name and file_size,
    // the third lookup fails and the message names file_type_icon.
    missingId: {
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

      // The root must be a FrameLayout; otherwise the cast throws ClassCastException instead of
      // the missing-view error.
      return new ChatMessageFileBlockBinding((FrameLayout) rootView, fileName, fileSize,
          fileTypeIcon, frame, progressIndicator);
    }
    // The message carries the resource name of the first missing id, not its raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
