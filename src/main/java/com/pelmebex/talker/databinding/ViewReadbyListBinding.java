/*
 * Binds the read-by list: a FrameLayout root holding a RecyclerView and a FrameLayout popover.
 * inflate creates it, optionally attaches it, and calls bind. backgroundView is not a child but
 * the root itself, so it always refers to the same object as getRoot. bind looks up only the list
 * and the popover and throws with the first missing id.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewReadbyListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * backgroundView is the root FrameLayout, not a separate child view.
   */
  @NonNull
  public final FrameLayout backgroundView;

  @NonNull
  public final RecyclerView listView;

  @NonNull
  public final FrameLayout popoverView;

  private ViewReadbyListBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout backgroundView, @NonNull RecyclerView listView,
      @NonNull FrameLayout popoverView) {
    this.rootView = rootView;
    this.backgroundView = backgroundView;
    this.listView = listView;
    this.popoverView = popoverView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewReadbyListBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the view detached, without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewReadbyListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false stops the inflater from attaching; attachment is done below only when requested, and a
    // null parent then throws from addView.
    View root = inflater.inflate(R.layout.view_readby_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewReadbyListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Taken from the root before any lookup, so it needs no id. A root that is not a FrameLayout
      // throws ClassCastException here, before any child is searched.
      FrameLayout backgroundView = (FrameLayout) rootView;

      // id is first assigned here, before any break, so the message path always has a value. If
      // the list is missing, the exception names R.id.listView.
      id = R.id.listView;
      RecyclerView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.popoverView;
      FrameLayout popoverView = ViewBindings.findChildViewById(rootView, id);
      if (popoverView == null) {
        break missingId;
      }

      return new ViewReadbyListBinding((FrameLayout) rootView, backgroundView, listView,
          popoverView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
