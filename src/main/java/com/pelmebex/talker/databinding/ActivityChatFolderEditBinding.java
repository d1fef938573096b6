/*
 * Gives typed access to the views of the activity_chat_folder_edit layout: a toolbar, a
 * TextEditOption name field, a RecyclerView of chats, and a bottom panel holding a remove button.
 * Inflation goes through the three-argument inflate, which hands the tree to bind. bind resolves
 * each ID below the root in a fixed order and either returns a fully populated instance or throws,
 * so no field of a constructed binding is null.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.dsl.TextEditOption;

/**
 * Binding for activity_chat_folder_edit.
 */
public final class ActivityChatFolderEditBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * The view for this ID must be a TextEditOption. findChildViewById returns a generic type, so a
   * different class fails the typed assignment in bind with a ClassCastException.
   */
  @NonNull
  public final TextEditOption nameEdit;

  @NonNull
  public final RecyclerView chatList;

  @NonNull
  public final LinearLayout bottomPanel;

  @NonNull
  public final Button removeButton;

  private ActivityChatFolderEditBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar, @NonNull TextEditOption nameEdit, @NonNull RecyclerView chatList, @NonNull LinearLayout bottomPanel, @NonNull Button removeButton) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.nameEdit = nameEdit;
    this.chatList = chatList;
    this.bottomPanel = bottomPanel;
    this.removeButton = removeButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatFolderEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatFolderEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_chat_folder_edit, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatFolderEditBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.name_edit;
      TextEditOption nameEdit = ViewBindings.findChildViewById(rootView, id);
      if (nameEdit == null) {
        break missingId;
      }

      id = R.id.chat_list;
      RecyclerView chatList = ViewBindings.findChildViewById(rootView, id);
      if (chatList == null) {
        break missingId;
      }

      id = R.id.bottom_panel;
      LinearLayout bottomPanel = ViewBindings.findChildViewById(rootView, id);
      if (bottomPanel == null) {
        break missingId;
      }

      id = R.id.remove_button;
      Button removeButton = ViewBindings.findChildViewById(rootView, id);
      if (removeButton == null) {
        break missingId;
      }

      return new ActivityChatFolderEditBinding((LinearLayout) rootView, toolbar, nameEdit, chatList, bottomPanel, removeButton);
    }
    // Reached only by a break. getResourceName turns the numeric ID into its package:type/name
    // text, so an absent remove_button is reported with id/remove_button in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
