/*
 * Binds a tab layout with a RelativeLayout root to three children: a RecyclerView list, a
 * LinearLayout shown when there is no content, and a not-found TextView. inflate creates the
 * layout and passes its root to bind. bind looks the children up in the order chat_list,
 * no_content_stub, not_found and builds the object only when all three exist. Otherwise it throws
 * a NullPointerException naming the first missing id.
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

public final class ViewChatListTabBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView chatList;

  @NonNull
  public final LinearLayout noContentStub;

  @NonNull
  public final TextView notFound;

  /**
   * Reachable only from bind, so every field is set to a view that was found.
   */
  private ViewChatListTabBinding(@NonNull RelativeLayout rootView, @NonNull RecyclerView chatList,
      @NonNull LinearLayout noContentStub, @NonNull TextView notFound) {
    this.rootView = rootView;
    this.chatList = chatList;
    this.noContentStub = noContentStub;
    this.notFound = notFound;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatListTabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatListTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The tab root is inflated unattached so bind receives it directly. The parent supplies layout
    // params, and attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.view_chat_list_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatListTabBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error
    int id;
    // A break leaves this block with id set to the lookup that failed. Falling off the end without
    // a break is impossible because the block ends in a return.
    missingId: {
      id = R.id.chat_list;
      // Searches below rootView only; a null result means the layout lacks this id.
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

      // A root that is not a RelativeLayout fails this cast with ClassCastException, which is
      // separate from the missing-id error below.
      return new ViewChatListTabBinding((RelativeLayout) rootView, chatList, noContentStub,
          notFound);
    }
    // If both chat_list and not_found are missing, the message names chat_list, because it is
    // searched first and the break stops further lookups.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
