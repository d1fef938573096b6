/*
 * Binds the view_chat_list layout, a RelativeLayout root, to fields for a BoundFrameLayout, a
 * RecyclerView, a LinearLayout and a TextView. inflate builds the tree and calls bind, which finds
 * each child by ID and creates the instance only when all four exist. The private constructor is
 * reached in no other way.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.BoundFrameLayout;

public final class ViewChatListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final BoundFrameLayout boundFrame;

  @NonNull
  public final RecyclerView chatList;

  @NonNull
  public final LinearLayout noContentStub;

  @NonNull
  public final TextView notFound;

  private ViewChatListBinding(@NonNull RelativeLayout rootView, @NonNull BoundFrameLayout boundFrame,
      @NonNull RecyclerView chatList, @NonNull LinearLayout noContentStub,
      @NonNull TextView notFound) {
    this.rootView = rootView;
    this.boundFrame = boundFrame;
    this.chatList = chatList;
    this.noContentStub = noContentStub;
    this.notFound = notFound;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Uses a null parent, so the root's layout_ attributes are not applied as layout params at
   * inflation time.
   */
  @NonNull
  public static ViewChatListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_chat_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The layout uses snake_case IDs such as bound_frame, which map to the camelCase fields. A
      // missing view is therefore reported by its snake_case name.
      id = R.id.bound_frame;
      BoundFrameLayout boundFrame = ViewBindings.findChildViewById(rootView, id);
      if (boundFrame == null) {
        break missingId;
      }

      id = R.id.chat_list;
      RecyclerView chatList = ViewBindings.findChildViewById(rootView, id);
      if (chatList == null) {
        break missingId;
      }

      id = R.id.no_content_stub;
      LinearLayout noContentStub = ViewBindings.findChildViewById(rootView, id);
      if (noContentStub == null) {
        break missingId;
      }

      // For example, if only not_found is absent, the first three lookups succeed, id is left at
      // R.id.not_found, and the message ends in id/not_found.
      id = R.id.not_found;
      TextView notFound = ViewBindings.findChildViewById(rootView, id);
      if (notFound == null) {
        break missingId;
      }

      return new ViewChatListBinding((RelativeLayout) rootView, boundFrame, chatList,
          noContentStub, notFound);
    }
    // getResourceName yields the package:type/entry name for id, which is appended to the fixed
    // prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
