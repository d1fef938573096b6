/*
 * Binds the root LinearLayout of a contact edit row to six child views: a delete icon, a nested
 * group layout with its image, a label, a spinner for the type and an edit text for the value.
 * bind finds all six by resource ID and only then builds the instance. The first missing one ends
 * the search with a NullPointerException naming it.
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
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class FragmentContactEditTextBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView itemDelete;

  /**
   * A LinearLayout found inside the root, distinct from rootView even though both share the type.
   */
  @NonNull
  public final LinearLayout itemGroup;

  @NonNull
  public final ImageView itemGroupImage;

  @NonNull
  public final TextView itemLabel;

  @NonNull
  public final AppCompatSpinner itemType;

  @NonNull
  public final AppCompatEditText itemValue;

  private FragmentContactEditTextBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView itemDelete, @NonNull LinearLayout itemGroup,
      @NonNull ImageView itemGroupImage, @NonNull TextView itemLabel,
      @NonNull AppCompatSpinner itemType, @NonNull AppCompatEditText itemValue) {
    this.rootView = rootView;
    this.itemDelete = itemDelete;
    this.itemGroup = itemGroup;
    this.itemGroupImage = itemGroupImage;
    this.itemLabel = itemLabel;
    this.itemType = itemType;
    this.itemValue = itemValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentContactEditTextBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, no attach; the caller attaches the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentContactEditTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return this layout's root, not parent; the hand-made addView below
    // attaches it when asked and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_contact_edit_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentContactEditTextBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup so that, on a break, it names the view that was missing,
    // e.g. R.id.item_type when only the spinner is absent.
    missingId: {
      id = R.id.item_delete;
      ImageView itemDelete = ViewBindings.findChildViewById(rootView, id);
      if (itemDelete == null) {
        break missingId;
      }

      id = R.id.item_group;
      LinearLayout itemGroup = ViewBindings.findChildViewById(rootView, id);
      if (itemGroup == null) {
        break missingId;
      }

      id = R.id.item_group_image;
      ImageView itemGroupImage = ViewBindings.findChildViewById(rootView, id);
      if (itemGroupImage == null) {
        break missingId;
      }

      id = R.id.item_label;
      TextView itemLabel = ViewBindings.findChildViewById(rootView, id);
      if (itemLabel == null) {
        break missingId;
      }

      id = R.id.item_type;
      AppCompatSpinner itemType = ViewBindings.findChildViewById(rootView, id);
      if (itemType == null) {
        break missingId;
      }

      id = R.id.item_value;
      // Assigned to AppCompatEditText; a view under this ID that is not an AppCompatEditText
      // throws ClassCastException here rather than reaching the missing-view path.
      AppCompatEditText itemValue = ViewBindings.findChildViewById(rootView, id);
      if (itemValue == null) {
        break missingId;
      }

      // The root must be a LinearLayout or the cast throws ClassCastException.
      return new FragmentContactEditTextBinding((LinearLayout) rootView, itemDelete, itemGroup,
          itemGroupImage, itemLabel, itemType, itemValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
