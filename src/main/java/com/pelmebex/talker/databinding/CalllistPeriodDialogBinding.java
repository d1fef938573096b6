/*
 * Binds the calllist_period_dialog layout, a FrameLayout holding a title and four period choices,
 * to typed fields. Callers get an instance from inflate, which inflates and then calls bind, or
 * from bind on a root they already have. bind looks up the five TextViews in a fixed order and
 * returns only when all exist, otherwise it throws with the resource name of the first missing
 * one.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class CalllistPeriodDialogBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView periodCustom;

  @NonNull
  public final TextView periodDay;

  @NonNull
  public final TextView periodMonth;

  @NonNull
  public final TextView periodWeek;

  @NonNull
  public final TextView title;

  /**
   * Only bind calls this, after every child view has been found, so no child field is null.
   */
  private CalllistPeriodDialogBinding(@NonNull FrameLayout rootView,
      @NonNull TextView periodCustom, @NonNull TextView periodDay, @NonNull TextView periodMonth,
      @NonNull TextView periodWeek, @NonNull TextView title) {
    this.rootView = rootView;
    this.periodCustom = periodCustom;
    this.periodDay = periodDay;
    this.periodMonth = periodMonth;
    this.periodWeek = periodWeek;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CalllistPeriodDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root stays detached and gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CalllistPeriodDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to addView below so the flag alone controls it; a null parent with the
    // flag true fails there.
    View root = inflater.inflate(R.layout.calllist_period_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CalllistPeriodDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Checks run custom, day, month, week, title; the first null breaks out with id set to that
    // view's ID.
    missingId: {
      id = R.id.period_custom;
      TextView periodCustom = ViewBindings.findChildViewById(rootView, id);
      if (periodCustom == null) {
        break missingId;
      }

      id = R.id.period_day;
      TextView periodDay = ViewBindings.findChildViewById(rootView, id);
      if (periodDay == null) {
        break missingId;
      }

      id = R.id.period_month;
      TextView periodMonth = ViewBindings.findChildViewById(rootView, id);
      if (periodMonth == null) {
        break missingId;
      }

      id = R.id.period_week;
      TextView periodWeek = ViewBindings.findChildViewById(rootView, id);
      if (periodWeek == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new CalllistPeriodDialogBinding((FrameLayout) rootView, periodCustom, periodDay,
          periodMonth, periodWeek, title);
    }
    // id holds the last value assigned, which is the failed lookup because each check directly
    // follows its own assignment.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
