/*
 * Binds the activity_enable_previous_history layout: a LinearLayout root with two LinearLayout
 * buttons, two radio buttons and a toolbar. Besides rootView, the root is also kept as someRoot.
 * bind looks up five children by id, stops at the first absent one and throws with its resource
 * name, and returns the binding when all five are present.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ActivityEnablePreviousHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout buttonHidden;

  @NonNull
  public final LinearLayout buttonVisible;

  @NonNull
  public final AppCompatRadioButton optionHidden;

  @NonNull
  public final AppCompatRadioButton optionVisible;

  /**
   * Always the same object as rootView, since bind takes it from the root rather than finding it
   * by id.
   */
  @NonNull
  public final LinearLayout someRoot;

  @NonNull
  public final Toolbar toolbar;

  private ActivityEnablePreviousHistoryBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout buttonHidden, @NonNull LinearLayout buttonVisible,
      @NonNull AppCompatRadioButton optionHidden, @NonNull AppCompatRadioButton optionVisible,
      @NonNull LinearLayout someRoot, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.buttonHidden = buttonHidden;
    this.buttonVisible = buttonVisible;
    this.optionHidden = optionHidden;
    this.optionVisible = optionVisible;
    this.someRoot = someRoot;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEnablePreviousHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent lends layout params to the inflated root but is attached to only through addView, so
   * attachToParent true needs a non-null parent.
   */
  @NonNull
  public static ActivityEnablePreviousHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_enable_previous_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEnablePreviousHistoryBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error below.
    int id;
    missingId: {
      id = R.id.buttonHidden;
      LinearLayout buttonHidden = ViewBindings.findChildViewById(rootView, id);
      if (buttonHidden == null) {
        break missingId;
      }

      id = R.id.buttonVisible;
      LinearLayout buttonVisible = ViewBindings.findChildViewById(rootView, id);
      if (buttonVisible == null) {
        break missingId;
      }

      id = R.id.optionHidden;
      AppCompatRadioButton optionHidden = ViewBindings.findChildViewById(rootView, id);
      if (optionHidden == null) {
        break missingId;
      }

      id = R.id.optionVisible;
      AppCompatRadioButton optionVisible = ViewBindings.findChildViewById(rootView, id);
      if (optionVisible == null) {
        break missingId;
      }

      // No id is set for someRoot, because the root needs no lookup and cannot be missing. id
      // still holds R.id.optionVisible here, but no break follows until the toolbar step reassigns
      // it. A root other than a LinearLayout throws ClassCastException on this cast, before the
      // toolbar is searched.
      LinearLayout someRoot = (LinearLayout) rootView;

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The first and sixth arguments are the same root view, filling both rootView and someRoot.
      return new ActivityEnablePreviousHistoryBinding((LinearLayout) rootView, buttonHidden,
          buttonVisible, optionHidden, optionVisible, someRoot, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
