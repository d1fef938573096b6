/*
 * Binds the views of the fragment_settings_worktime layout, whose root is a ScrollView, to typed
 * final fields so callers need no repeated lookups. Either inflate overload inflates the layout
 * and hands its root to bind, or callers call bind themselves on a tree already inflated from that
 * layout. bind resolves all eleven child views before the private constructor runs, so an instance
 * exists only when every one was found; otherwise bind throws. The binding keeps no other state
 * and does no work after construction.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.dsl.GreatSwitchOption;

public final class FragmentSettingsWorktimeBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
   * ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final View bottomShadow;

  @NonNull
  public final FrameLayout endTime;

  @NonNull
  public final TextView endTimeValue;

  @NonNull
  public final LinearLayout frame;

  @NonNull
  public final FrameLayout startTime;

  @NonNull
  public final TextView startTimeValue;

  @NonNull
  public final LinearLayout workDays;

  @NonNull
  public final TextView workDaysValue;

  /**
   * GreatSwitchOption comes from ellevio.ui.dsl, so the view with the worktimeEnabled ID must be
   * of that class, or the generic lookup in bind fails its cast.
   */
  @NonNull
  public final GreatSwitchOption worktimeEnabled;

  @NonNull
  public final TextView worktimeHint;

  @NonNull
  public final LinearLayout worktimeSettings;

  /**
   * Private, so every instance comes from bind, which has already checked each argument for null.
   */
  private FragmentSettingsWorktimeBinding(@NonNull ScrollView rootView,
      @NonNull View bottomShadow, @NonNull FrameLayout endTime, @NonNull TextView endTimeValue,
      @NonNull LinearLayout frame, @NonNull FrameLayout startTime, @NonNull TextView startTimeValue,
      @NonNull LinearLayout workDays, @NonNull TextView workDaysValue,
      @NonNull GreatSwitchOption worktimeEnabled, @NonNull TextView worktimeHint,
      @NonNull LinearLayout worktimeSettings) {
    this.rootView = rootView;
    this.bottomShadow = bottomShadow;
    this.endTime = endTime;
    this.endTimeValue = endTimeValue;
    this.frame = frame;
    this.startTime = startTime;
    this.startTimeValue = startTimeValue;
    this.workDays = workDays;
    this.workDaysValue = workDaysValue;
    this.worktimeEnabled = worktimeEnabled;
    this.worktimeHint = worktimeHint;
    this.worktimeSettings = worktimeSettings;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsWorktimeBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has nothing to build layout params from, so layout_
    // attributes on the layout's root element are not applied at this point.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsWorktimeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so inflate returns the layout root rather than the parent,
    // which bind needs for its cast; the parent, if given, only supplies layout params.
    View root = inflater.inflate(R.layout.fragment_settings_worktime, parent, false);
    // A true flag needs a non-null parent; with a null parent the addView call throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsWorktimeBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its ID.
    int id;
    // The labelled block lets each failed lookup jump past the return to the error path, with id
    // still holding the ID that failed.
    missingId: {
      // Lookups run in field-name order, so when several views are absent the earliest one is
      // reported; e.g. if endTime and workDays are both missing, the message names endTime.
      id = R.id.bottom_shadow;
      View bottomShadow = ViewBindings.findChildViewById(rootView, id);
      if (bottomShadow == null) {
        break missingId;
      }

      id = R.id.endTime;
      FrameLayout endTime = ViewBindings.findChildViewById(rootView, id);
      if (endTime == null) {
        break missingId;
      }

      id = R.id.endTimeValue;
      TextView endTimeValue = ViewBindings.findChildViewById(rootView, id);
      if (endTimeValue == null) {
        break missingId;
      }

      id = R.id.frame;
      LinearLayout frame = ViewBindings.findChildViewById(rootView, id);
      if (frame == null) {
        break missingId;
      }

      id = R.id.startTime;
      FrameLayout startTime = ViewBindings.findChildViewById(rootView, id);
      if (startTime == null) {
        break missingId;
      }

      id = R.id.startTimeValue;
      TextView startTimeValue = ViewBindings.findChildViewById(rootView, id);
      if (startTimeValue == null) {
        break missingId;
      }

      id = R.id.workDays;
      LinearLayout workDays = ViewBindings.findChildViewById(rootView, id);
      if (workDays == null) {
        break missingId;
      }

      id = R.id.workDaysValue;
      TextView workDaysValue = ViewBindings.findChildViewById(rootView, id);
      if (workDaysValue == null) {
        break missingId;
      }

      id = R.id.worktimeEnabled;
      GreatSwitchOption worktimeEnabled = ViewBindings.findChildViewById(rootView, id);
      if (worktimeEnabled == null) {
        break missingId;
      }

      id = R.id.worktimeHint;
      TextView worktimeHint = ViewBindings.findChildViewById(rootView, id);
      if (worktimeHint == null) {
        break missingId;
      }

      id = R.id.worktimeSettings;
      LinearLayout worktimeSettings = ViewBindings.findChildViewById(rootView, id);
      if (worktimeSettings == null) {
        break missingId;
      }

      // The cast requires rootView to be the ScrollView at the layout's root; any other view type
      // throws ClassCastException.
      return new FragmentSettingsWorktimeBinding((ScrollView) rootView, bottomShadow, endTime,
          endTimeValue, frame, startTime, startTimeValue, workDays, workDaysValue, worktimeEnabled,
          worktimeHint, worktimeSettings);
    }
    // getResourceName returns the full package:type/entry name of the failed ID, so the message
    // points at the exact ID to look for in the layout XML.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
