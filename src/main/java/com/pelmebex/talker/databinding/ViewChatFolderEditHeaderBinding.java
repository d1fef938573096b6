/*
 * Binds the chat folder edit header, a LinearLayout root holding a SeparatorOption chats header
 * and a ValueOption for choosing chats. inflate builds the tree from
 * R.layout.view_chat_folder_edit_header and passes it to bind. bind looks up the two children by
 * ID and throws NullPointerException if either is absent.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.dsl.SeparatorOption;
import ellevio.ui.dsl.ValueOption;

// @formatter:off
@SuppressWarnings("all")
public final class ViewChatFolderEditHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SeparatorOption chatsHeader;

  @NonNull
  public final ValueOption chooseChats;

  private ViewChatFolderEditHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull SeparatorOption chatsHeader, @NonNull ValueOption chooseChats) {
    this.rootView = rootView;
    this.chatsHeader = chatsHeader;
    this.chooseChats = chooseChats;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatFolderEditHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatFolderEditHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; addView attaches the root when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.view_chat_folder_edit_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatFolderEditHeaderBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in the order chats_header, then choose_chats. If both views are absent, only
    // chats_header is reported, because the first break ends binding.
    missingId: {
      id = R.id.chats_header;
      SeparatorOption chatsHeader = ViewBindings.findChildViewById(rootView, id);
      if (chatsHeader == null) {
        break missingId;
      }

      id = R.id.choose_chats;
      ValueOption chooseChats = ViewBindings.findChildViewById(rootView, id);
      if (chooseChats == null) {
        break missingId;
      }

      // The root is cast here, after both lookups, so a root that is not a LinearLayout throws
      // ClassCastException only when both children exist.
      return new ViewChatFolderEditHeaderBinding((LinearLayout) rootView, chatsHeader, chooseChats);
    }
    // Converts the ID left in id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
// @formatter:on
