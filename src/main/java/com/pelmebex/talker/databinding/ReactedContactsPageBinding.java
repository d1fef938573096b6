/*
 * Wraps the reacted_contacts_page layout, a RelativeLayout root with a RecyclerView list and a
 * TouchScrollBar. The inflate methods create the layout and delegate to bind. bind requires both
 * children, checking the list first and then the scroll bar, and throws a NullPointerException
 * naming the first one absent.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;
import com.gardeza.materialscrollbar.TouchScrollBar;

public final class ReactedContactsPageBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView contactList;

  @NonNull
  public final TouchScrollBar scrollBar;

  private ReactedContactsPageBinding(@NonNull RelativeLayout rootView,
      @NonNull RecyclerView contactList, @NonNull TouchScrollBar scrollBar) {
    this.rootView = rootView;
    this.contactList = contactList;
    this.scrollBar = scrollBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReactedContactsPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReactedContactsPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so that the layout root, not the parent, reaches bind; the optional
    // addView below needs a non-null parent.
    View root = inflater.inflate(R.layout.reacted_contacts_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReactedContactsPageBinding bind(@NonNull View rootView) {
    // Records the id of the lookup in progress so the failure message can name it.
    int id;
    missingId: {
      id = R.id.contactList;
      RecyclerView contactList = ViewBindings.findChildViewById(rootView, id);
      if (contactList == null) {
        break missingId;
      }

      // Checked only after contactList is found, so a layout lacking both is reported as missing
      // contactList.
      id = R.id.scrollBar;
      TouchScrollBar scrollBar = ViewBindings.findChildViewById(rootView, id);
      if (scrollBar == null) {
        break missingId;
      }

      // The root must be a RelativeLayout; another type throws ClassCastException after both
      // lookups have succeeded.
      return new ReactedContactsPageBinding((RelativeLayout) rootView, contactList, scrollBar);
    }
    // Runs only when a lookup returned null; getResourceName converts id to a readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
