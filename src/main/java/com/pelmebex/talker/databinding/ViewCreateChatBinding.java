/*
 * Wraps the view_create_chat layout, a FrameLayout root holding a contact RecyclerView and a
 * not-found TextView. Both inflate overloads funnel into bind, which resolves the two children by
 * id and stops with an exception as soon as one is missing.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewCreateChatBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView contactList;

  @NonNull
  public final TextView notFound;

  /**
   * Private; bind is the only caller, and it passes views it has already null-checked.
   */
  private ViewCreateChatBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView contactList,
      @NonNull TextView notFound) {
    this.rootView = rootView;
    this.contactList = contactList;
    this.notFound = notFound;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCreateChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCreateChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the layout root itself. The parent, if given,
    // only supplies layout parameters, and attaching happens on the next line.
    View root = inflater.inflate(R.layout.view_create_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCreateChatBinding bind(@NonNull View rootView) {
    int id;
    // contact_list is checked before not_found, so if both are absent the exception names
    // contact_list.
    missingId: {
      id = R.id.contact_list;
      RecyclerView contactList = ViewBindings.findChildViewById(rootView, id);
      if (contactList == null) {
        break missingId;
      }

      id = R.id.not_found;
      TextView notFound = ViewBindings.findChildViewById(rootView, id);
      if (notFound == null) {
        break missingId;
      }

      // The cast fails with ClassCastException when bind is handed a root that is not a
      // FrameLayout.
      return new ViewCreateChatBinding((FrameLayout) rootView, contactList, notFound);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
