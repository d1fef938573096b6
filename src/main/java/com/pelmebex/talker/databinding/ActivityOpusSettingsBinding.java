/*
 * Holds typed references to the views of the activity_opus_settings layout: a toolbar, a scroll
 * container with its content column, four text inputs and one switch. Callers get an instance
 * either from inflate, which inflates the layout and passes its root to bind, or by calling bind
 * on a tree they built themselves. bind looks up every reference once, in a fixed order, and
 * throws at the first one missing, so a returned instance never holds a null field.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.dsl.SwitchOption;

public final class ActivityOpusSettingsBinding implements ViewBinding {
  /**
   * Top view of the layout, returned by getRoot; bind casts the view it is given to LinearLayout,
   * so the layout's root element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText bitrateEdit;

  @NonNull
  public final SwitchOption cbrSwitch;

  @NonNull
  public final EditText complexityEdit;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final EditText lossEdit;

  @NonNull
  public final EditText sampleRateEdit;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so instances come only from bind once every view has been found.
   */
  private ActivityOpusSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull EditText bitrateEdit, @NonNull SwitchOption cbrSwitch,
      @NonNull EditText complexityEdit, @NonNull LinearLayout content,
      @NonNull EditText lossEdit, @NonNull EditText sampleRateEdit,
      @NonNull ScrollView scrollView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.bitrateEdit = bitrateEdit;
    this.cbrSwitch = cbrSwitch;
    this.complexityEdit = complexityEdit;
    this.content = content;
    this.lossEdit = lossEdit;
    this.sampleRateEdit = sampleRateEdit;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOpusSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOpusSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params for the root, but attaching is done separately below; with
    // attachToParent true, parent must not be null.
    View root = inflater.inflate(R.layout.activity_opus_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOpusSettingsBinding bind(@NonNull View rootView) {
    // Breaks out of the block at the first required view that is missing.
    int id;
    missingId: {
      // ViewBindings.findChildViewById searches below rootView, not rootView itself, and id always
      // holds the ID being looked up so the code after the block can name it.
      id = R.id.bitrateEdit;
      EditText bitrateEdit = ViewBindings.findChildViewById(rootView, id);
      if (bitrateEdit == null) {
        break missingId;
      }

      id = R.id.cbrSwitch;
      SwitchOption cbrSwitch = ViewBindings.findChildViewById(rootView, id);
      if (cbrSwitch == null) {
        break missingId;
      }

      id = R.id.complexityEdit;
      EditText complexityEdit = ViewBindings.findChildViewById(rootView, id);
      if (complexityEdit == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.lossEdit;
      EditText lossEdit = ViewBindings.findChildViewById(rootView, id);
      if (lossEdit == null) {
        break missingId;
      }

      id = R.id.sampleRateEdit;
      EditText sampleRateEdit = ViewBindings.findChildViewById(rootView, id);
      if (sampleRateEdit == null) {
        break missingId;
      }

      // The ID is scroll_view while the field is scrollView, so the layout must keep the
      // underscored name.
      id = R.id.scroll_view;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityOpusSettingsBinding((LinearLayout) rootView, bitrateEdit, cbrSwitch,
          complexityEdit, content, lossEdit, sampleRateEdit, scrollView, toolbar);
    }
    // Reached only through a break: if both lossEdit and sampleRateEdit are absent, lossEdit is
    // checked first, so the message ends in its full resource name, such as id/lossEdit.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
