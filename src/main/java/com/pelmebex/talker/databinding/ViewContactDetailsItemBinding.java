/*
 * Binds the view_contact_details_item layout: a FrameLayout root holding a clickable LinearLayout,
 * an AppCompatCheckBox, a separator view and two TextViews for text and title. The inflate
 * overloads inflate the layout and pass the root to bind. bind resolves five ids in order and
 * throws at the first one that is absent. If none is absent, it builds the binding through the
 * private constructor.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewContactDetailsItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout clickableView;

  @NonNull
  public final AppCompatCheckBox enabled;

  /**
   * Typed as plain View, so the separator lookup succeeds for a view of any class that carries
   * this id.
   */
  @NonNull
  public final View separator;

  @NonNull
  public final TextView text;

  @NonNull
  public final TextView title;

  private ViewContactDetailsItemBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout clickableView, @NonNull AppCompatCheckBox enabled,
      @NonNull View separator, @NonNull TextView text, @NonNull TextView title) {
    this.rootView = rootView;
    this.clickableView = clickableView;
    this.enabled = enabled;
    this.separator = separator;
    this.text = text;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewContactDetailsItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewContactDetailsItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies LayoutParams, but attach stays false so that the inflater returns the
    // layout root. If attachToParent is true, addView runs on parent, which then has to be
    // non-null.
    View root = inflater.inflate(R.layout.view_contact_details_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewContactDetailsItemBinding bind(@NonNull View rootView) {
    // Each step records the id being looked up, so a missing view can be named in the exception.
    int id;
    // The five lookups run in alphabetical order of id name, so the first missing id in that order
    // is the one reported.
    missingId: {
      id = R.id.clickableView;
      LinearLayout clickableView = ViewBindings.findChildViewById(rootView, id);
      if (clickableView == null) {
        break missingId;
      }

      id = R.id.enabled;
      // The generic lookup casts to AppCompatCheckBox, so a view with this id of another class
      // throws ClassCastException instead of taking the missing-id path.
      AppCompatCheckBox enabled = ViewBindings.findChildViewById(rootView, id);
      if (enabled == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // This cast requires the layout root to be a FrameLayout.
      return new ViewContactDetailsItemBinding((FrameLayout) rootView, clickableView, enabled,
          separator, text, title);
    }
    // If, for example, separator and title are both missing, clickableView and enabled pass,
    // separator breaks out, and the message ends with id/separator.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
