/*
 * Binds the activity_dnd_settings layout, whose NestedScrollView root holds a period options list,
 * a shade view, a toolbar and a content column. bind looks the four children up by id in order and
 * builds the binding. The root is exposed both through getRoot and through the scrollView field.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ActivityDndSettingsBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final RecyclerView periodOptions;

  /**
   * Typed as plain View, so any kind of view under R.id.shade is accepted without a cast failure.
   */
  @NonNull
  public final View shade;

  /**
   * The toolbar with the back navigation.
   */
  @NonNull
  public final Toolbar toolbar;

  /**
   * The column inside the scroll view that holds the options.
   */
  @NonNull
  public final LinearLayout contentFrame;

  /**
   * The root scroll view, under the name the activity uses.
   */
  @NonNull
  public final NestedScrollView scrollView;

  /**
   * The parameter order differs from the field order. bind must pass its arguments in this
   * constructor's order: periodOptions, shade, toolbar, contentFrame.
   */
  private ActivityDndSettingsBinding(@NonNull NestedScrollView rootView,
      @NonNull RecyclerView periodOptions, @NonNull View shade, @NonNull Toolbar toolbar, @NonNull LinearLayout contentFrame) {
    this.toolbar = toolbar;
    this.contentFrame = contentFrame;
    this.rootView = rootView;
    // scrollView and rootView are the same object, so getRoot() and scrollView always give the
    // same view.
    this.scrollView = rootView;
    this.periodOptions = periodOptions;
    this.shade = shade;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDndSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent lends layout params to the root but is attached to only through addView, which needs a
   * non-null parent when attachToParent is true.
   */
  @NonNull
  public static ActivityDndSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_dnd_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDndSettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error below.
    int id;
    // The order here (periodOptions, shade, toolbar, contentFrame) decides which id is reported
    // when several are missing.
    missingId: {
      id = R.id.periodOptions;
      RecyclerView periodOptions = ViewBindings.findChildViewById(rootView, id);
      if (periodOptions == null) {
        break missingId;
      }

      id = R.id.shade;
      View shade = ViewBindings.findChildViewById(rootView, id);
      if (shade == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.contentFrame;
      LinearLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      // A root that is not a NestedScrollView throws ClassCastException here, after all four
      // lookups have passed.
      return new ActivityDndSettingsBinding((NestedScrollView) rootView, periodOptions, shade, toolbar, contentFrame);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
