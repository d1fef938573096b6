/*
 * Holds the avatar ImageView and four TextViews of view_call_primary_item so callers can fill the
 * row without repeated lookups. inflate creates the row, optionally attaches it and passes it to
 * bind. bind resolves avatar, labelActive, name, numberStatus and time in that order. A binding is
 * returned only after all five are found; otherwise a NullPointerException names the first absent
 * id.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

/**
 * Binding for view_call_primary_item, the call row that fragment_call includes as primaryCallView.
 * The root must be a LinearLayout.
 */
public final class ViewCallPrimaryItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView avatar;

  @NonNull
  public final TextView labelActive;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView numberStatus;

  @NonNull
  public final TextView time;

  private ViewCallPrimaryItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView avatar,
      @NonNull TextView labelActive, @NonNull TextView name, @NonNull TextView numberStatus,
      @NonNull TextView time) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.labelActive = labelActive;
    this.name = name;
    this.numberStatus = numberStatus;
    this.time = time;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCallPrimaryItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCallPrimaryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the row itself, not parent; attaching by hand afterwards
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.view_call_primary_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCallPrimaryItemBinding bind(@NonNull View rootView) {
    // id follows each lookup, so a break leaves it on the view that was not found.
    int id;
    missingId: {
      id = R.id.avatar;
      // The lookup searches the views under rootView, and its generic result is cast to ImageView
      // at this assignment.
      ImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.labelActive;
      TextView labelActive = ViewBindings.findChildViewById(rootView, id);
      if (labelActive == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.numberStatus;
      TextView numberStatus = ViewBindings.findChildViewById(rootView, id);
      if (numberStatus == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      // Reached only once all five views exist.
      return new ViewCallPrimaryItemBinding((LinearLayout) rootView, avatar, labelActive, name,
          numberStatus, time);
    }
    // Example: with avatar and labelActive present but name absent, id is R.id.name and the
    // message ends with a name of the form package:id/name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
