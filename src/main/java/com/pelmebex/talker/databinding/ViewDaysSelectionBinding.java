/*
 * Binds the view_days_selection layout, a ScrollView root containing the LinearLayout listGroup
 * and the TextView worktimeHint. Inflation goes through bind. bind looks both children up by id
 * and throws a NullPointerException naming whichever one it finds missing first.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewDaysSelectionBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout listGroup;

  @NonNull
  public final TextView worktimeHint;

  /**
   * Private; only bind constructs instances, after checking both children.
   */
  private ViewDaysSelectionBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout listGroup, @NonNull TextView worktimeHint) {
    this.rootView = rootView;
    this.listGroup = listGroup;
    this.worktimeHint = worktimeHint;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewDaysSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root is neither attached nor given container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewDaysSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view the ScrollView root rather than the parent; the parent, if
    // any, only provides layout parameters.
    View root = inflater.inflate(R.layout.view_days_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewDaysSelectionBinding bind(@NonNull View rootView) {
    int id;
    // listGroup is looked up before worktimeHint, so listGroup is the one reported when both are
    // absent.
    missingId: {
      id = R.id.listGroup;
      LinearLayout listGroup = ViewBindings.findChildViewById(rootView, id);
      if (listGroup == null) {
        break missingId;
      }

      id = R.id.worktimeHint;
      TextView worktimeHint = ViewBindings.findChildViewById(rootView, id);
      if (worktimeHint == null) {
        break missingId;
      }

      // The cast requires a ScrollView root; any other root type throws ClassCastException.
      return new ViewDaysSelectionBinding((ScrollView) rootView, listGroup, worktimeHint);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
