/*
 * Binds view_material_option_textedit, a LinearLayout row with an icon, an AppCompatEditText and a
 * summary TextView. inflate builds the row and bind looks up icon, textEdit and summary in that
 * order. The binding is built only when all three exist.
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
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

/**
 * Binding for view_material_option_textedit.
 */
public final class ViewMaterialOptionTexteditBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView icon;

  /**
   * The lookup casts to AppCompatEditText, so the view under textEdit must be that class or a
   * subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final AppCompatEditText textEdit;

  @NonNull
  public final TextView summary;

  private ViewMaterialOptionTexteditBinding(@NonNull LinearLayout rootView, @NonNull ImageView icon, @NonNull AppCompatEditText textEdit, @NonNull TextView summary) {
    this.rootView = rootView;
    this.icon = icon;
    this.textEdit = textEdit;
    this.summary = summary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMaterialOptionTexteditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMaterialOptionTexteditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while not attaching keeps its layout params on root; the later addView
    // assumes parent is non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.view_material_option_textedit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMaterialOptionTexteditBinding bind(@NonNull View rootView) {
    // If icon and textEdit are found but summary is not, id ends as R.id.summary and the exception
    // names summary.
    int id;
    missingId: {
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.textEdit;
      AppCompatEditText textEdit = ViewBindings.findChildViewById(rootView, id);
      if (textEdit == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      // Reached only with all three children; the root must be a LinearLayout.
      return new ViewMaterialOptionTexteditBinding((LinearLayout) rootView, icon, textEdit, summary);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
