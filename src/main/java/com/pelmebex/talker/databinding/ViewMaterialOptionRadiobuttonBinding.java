/*
 * Binds view_material_option_radiobutton, whose views are inflated straight into a caller-supplied
 * parent rather than under a root of their own. inflate therefore always attaches to parent and
 * binds parent itself, so getRoot returns that parent, typed as plain View. bind then finds
 * valueBlock, title, subtitle and toggle beneath whichever view it is given.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

/**
 * Binding for view_material_option_radiobutton.
 */
public final class ViewMaterialOptionRadiobuttonBinding implements ViewBinding {
  /**
   * Kept as View and stored without a cast, so any container holding the four children can be
   * bound.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout valueBlock;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final RadioButton toggle;

  private ViewMaterialOptionRadiobuttonBinding(@NonNull View rootView, @NonNull LinearLayout valueBlock, @NonNull TextView title, @NonNull TextView subtitle, @NonNull RadioButton toggle) {
    this.rootView = rootView;
    this.valueBlock = valueBlock;
    this.title = title;
    this.subtitle = subtitle;
    this.toggle = toggle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMaterialOptionRadiobuttonBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // parent is required because the inflated views have nowhere else to go, and @NonNull alone
    // does not stop a null at run time.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches to parent and returns parent, so the new views become
    // parent's children and the return value is not needed.
    inflater.inflate(R.layout.view_material_option_radiobutton, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewMaterialOptionRadiobuttonBinding bind(@NonNull View rootView) {
    // id records the lookup under way, so a failed search reports the first of the four ids not
    // found under rootView.
    int id;
    missingId: {
      id = R.id.value_block;
      LinearLayout valueBlock = ViewBindings.findChildViewById(rootView, id);
      if (valueBlock == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.toggle;
      RadioButton toggle = ViewBindings.findChildViewById(rootView, id);
      if (toggle == null) {
        break missingId;
      }

      // rootView is stored as given, without a cast, unlike the other bindings.
      return new ViewMaterialOptionRadiobuttonBinding(rootView, valueBlock, title, subtitle, toggle);
    }
    // Example: if value_block and title are found but subtitle is not, the message names subtitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
