/*
 * Wraps the views of the activity_callback layout in one object, so callers reach the toolbar, the
 * content frame, the two number fields and the callback button as typed fields instead of looking
 * each one up. Both inflate overloads build the view tree and pass it to bind. bind is the one
 * place where each required child is found and checked. getRoot returns the top LinearLayout, and
 * the fields are final, so the set of views is fixed once bind succeeds.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

/**
 * Binding for activity_callback.
 */
public final class ActivityCallbackBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final LinearLayout contentFrame;

  @NonNull
  public final EditText myNumber;

  @NonNull
  public final EditText toNumber;

  @NonNull
  public final Button btnCallback;

  private ActivityCallbackBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar, @NonNull LinearLayout contentFrame, @NonNull EditText myNumber, @NonNull EditText toNumber, @NonNull Button btnCallback) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.contentFrame = contentFrame;
    this.myNumber = myNumber;
    this.toNumber = toNumber;
    this.btnCallback = btnCallback;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCallbackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCallbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed in but attach is false here, so a non-null parent only supplies layout
    // params and the addView below does the attaching. If attachToParent is true, parent must be
    // non-null, or the addView call fails.
    View root = inflater.inflate(R.layout.activity_callback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCallbackBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before the lookup, so breaking out leaves id naming the first
    // absent view. The lookups search the root's children in the order written.
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.content_frame;
      LinearLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      id = R.id.my_number;
      EditText myNumber = ViewBindings.findChildViewById(rootView, id);
      if (myNumber == null) {
        break missingId;
      }

      id = R.id.to_number;
      EditText toNumber = ViewBindings.findChildViewById(rootView, id);
      if (toNumber == null) {
        break missingId;
      }

      id = R.id.btn_callback;
      Button btnCallback = ViewBindings.findChildViewById(rootView, id);
      if (btnCallback == null) {
        break missingId;
      }

      return new ActivityCallbackBinding((LinearLayout) rootView, toolbar, contentFrame, myNumber, toNumber, btnCallback);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
