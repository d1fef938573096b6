/*
 * Holds the views of the activity_chat_list_choose layout: a toolbar, a filter EditText, a
 * RecyclerView of chats and a notFound TextView. The static inflate methods create the tree and
 * pass it to bind. bind looks up each child by ID and builds the binding only when all four are
 * present. getRoot exposes the LinearLayout root that contains them.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

/**
 * Binding for activity_chat_list_choose.
 */
public final class ActivityChatListChooseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final EditText filter;

  @NonNull
  public final RecyclerView chatList;

  /**
   * Bound like the other fields and always present after bind. Whether it is visible is left to
   * the code that uses this binding.
   */
  @NonNull
  public final TextView notFound;

  private ActivityChatListChooseBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar, @NonNull EditText filter, @NonNull RecyclerView chatList, @NonNull TextView notFound) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.filter = filter;
    this.chatList = chatList;
    this.notFound = notFound;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatListChooseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatListChooseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_chat_list_choose, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatListChooseBinding bind(@NonNull View rootView) {
    int id;
    // A labeled block stands in for nested ifs: any failed lookup breaks to the throw after the
    // block, and the return is reached only when all four views were found. For instance, if
    // filter is absent, chatList is never looked up.
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.filter;
      EditText filter = ViewBindings.findChildViewById(rootView, id);
      if (filter == null) {
        break missingId;
      }

      id = R.id.chat_list;
      RecyclerView chatList = ViewBindings.findChildViewById(rootView, id);
      if (chatList == null) {
        break missingId;
      }

      id = R.id.not_found;
      TextView notFound = ViewBindings.findChildViewById(rootView, id);
      if (notFound == null) {
        break missingId;
      }

      return new ActivityChatListChooseBinding((LinearLayout) rootView, toolbar, filter, chatList, notFound);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
