/*
 * Binds a RelativeLayout root that holds a BoundFrameLayout, a RecyclerView named chatList, a
 * LinearLayout and a TextView. inflate builds the tree from R.layout.view_chat_list_forwarding and
 * passes it to bind. bind resolves the four children by ID in order and builds the binding only if
 * all are found. The same bind path serves views inflated elsewhere, as long as their root is a
 * RelativeLayout.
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

public final class ViewChatListForwardingBinding implements ViewBinding {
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

  private ViewChatListForwardingBinding(@NonNull RelativeLayout rootView,
      @NonNull BoundFrameLayout boundFrame, @NonNull RecyclerView chatList,
      @NonNull LinearLayout noContentStub, @NonNull TextView notFound) {
    this.rootView = rootView;
    this.boundFrame = boundFrame;
    this.chatList = chatList;
    this.noContentStub = noContentStub;
    this.notFound = notFound;
  }

  /**
   * Covariant override: callers get the RelativeLayout root without a cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatListForwardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatListForwardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the inflated root, not parent, comes back. The explicit addView then
    // attaches it, which requires parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.view_chat_list_forwarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatListForwardingBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress, and a break keeps that value for the message. Example:
    // boundFrame and chatList are found but no_content_stub is null, so the exception names
    // no_content_stub and not_found is never searched.
    missingId: {
      id = R.id.bound_frame;
      // Searches below the root only, and yields null when rootView is not a ViewGroup.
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

      id = R.id.not_found;
      TextView notFound = ViewBindings.findChildViewById(rootView, id);
      if (notFound == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout throws ClassCastException here, after every lookup
      // succeeded.
      return new ViewChatListForwardingBinding((RelativeLayout) rootView, boundFrame, chatList,
          noContentStub, notFound);
    }
    // The numeric ID is resolved to its resource name here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
