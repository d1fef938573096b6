/*
 * Holds typed references to the activity_pick_user_number layout's views: a toolbar, a bound
 * frame, a contact RecyclerView and a touch scroll bar, under a RelativeLayout root. Callers use
 * inflate, which creates the layout and calls bind, or they call bind on a tree they inflated.
 * bind resolves four IDs in a fixed order and throws naming the first one absent, so no field of a
 * built instance is null.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;
import com.gardeza.materialscrollbar.TouchScrollBar;

import ellevio.ui.elements.BoundRelativeLayout;

public final class ActivityPickUserNumberBinding implements ViewBinding {
  /**
   * Returned from getRoot; bind casts the bound view to RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final BoundRelativeLayout boundFrame;

  @NonNull
  public final RecyclerView contactList;

  @NonNull
  public final TouchScrollBar scrollBar;

  @NonNull
  public final Toolbar toolbar;

  private ActivityPickUserNumberBinding(@NonNull RelativeLayout rootView,
      @NonNull BoundRelativeLayout boundFrame, @NonNull RecyclerView contactList,
      @NonNull TouchScrollBar scrollBar, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.boundFrame = boundFrame;
    this.contactList = contactList;
    this.scrollBar = scrollBar;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPickUserNumberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPickUserNumberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach false the inflater uses parent only for the root's layout params; a true
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_pick_user_number, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPickUserNumberBinding bind(@NonNull View rootView) {
    // Breaks out of the block at the first required view that is missing.
    int id;
    missingId: {
      id = R.id.boundFrame;
      // The view under R.id.boundFrame must be a BoundRelativeLayout, since the generic result is
      // cast on assignment.
      BoundRelativeLayout boundFrame = ViewBindings.findChildViewById(rootView, id);
      if (boundFrame == null) {
        break missingId;
      }

      id = R.id.contactList;
      RecyclerView contactList = ViewBindings.findChildViewById(rootView, id);
      if (contactList == null) {
        break missingId;
      }

      id = R.id.scrollBar;
      TouchScrollBar scrollBar = ViewBindings.findChildViewById(rootView, id);
      if (scrollBar == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityPickUserNumberBinding((RelativeLayout) rootView, boundFrame, contactList,
          scrollBar, toolbar);
    }
    // Example: with contactList and toolbar both missing, contactList is checked second, so only
    // it is named, as a full resource name ending in id/contactList.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
