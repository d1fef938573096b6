/*
 * Binds the view_contact_edit_phone layout: a LinearLayout root with AppCompatEditText fields for
 * a value and a comment, two ImageViews, and an AppCompatSpinner. The inflate overloads inflate
 * the layout and pass its root to bind. bind checks the five item_ ids in alphabetical order,
 * throws at the first one missing, and otherwise constructs the binding with all five views.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewContactEditPhoneBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatEditText itemComment;

  @NonNull
  public final ImageView itemDelete;

  @NonNull
  public final ImageView itemImage;

  /**
   * AppCompatSpinner is the one view type here that the email binding's bind does not look up; its
   * id is item_type.
   */
  @NonNull
  public final AppCompatSpinner itemType;

  @NonNull
  public final AppCompatEditText itemValue;

  private ViewContactEditPhoneBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatEditText itemComment, @NonNull ImageView itemDelete,
      @NonNull ImageView itemImage, @NonNull AppCompatSpinner itemType,
      @NonNull AppCompatEditText itemValue) {
    this.rootView = rootView;
    this.itemComment = itemComment;
    this.itemDelete = itemDelete;
    this.itemImage = itemImage;
    this.itemType = itemType;
    this.itemValue = itemValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewContactEditPhoneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewContactEditPhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lends only LayoutParams, and attach stays false so that the layout root comes
    // back for binding. addView then runs on parent when attachToParent is true, so parent must be
    // non-null in that case.
    View root = inflater.inflate(R.layout.view_contact_edit_phone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewContactEditPhoneBinding bind(@NonNull View rootView) {
    // Each step records the id being looked up, so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.item_comment;
      AppCompatEditText itemComment = ViewBindings.findChildViewById(rootView, id);
      if (itemComment == null) {
        break missingId;
      }

      id = R.id.item_delete;
      ImageView itemDelete = ViewBindings.findChildViewById(rootView, id);
      if (itemDelete == null) {
        break missingId;
      }

      id = R.id.item_image;
      ImageView itemImage = ViewBindings.findChildViewById(rootView, id);
      if (itemImage == null) {
        break missingId;
      }

      // item_type sorts between item_image and item_value, so its lookup comes fourth. A view
      // under this id that is not an AppCompatSpinner throws ClassCastException at the assignment.
      id = R.id.item_type;
      AppCompatSpinner itemType = ViewBindings.findChildViewById(rootView, id);
      if (itemType == null) {
        break missingId;
      }

      id = R.id.item_value;
      AppCompatEditText itemValue = ViewBindings.findChildViewById(rootView, id);
      if (itemValue == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws after all five children were found.
      return new ViewContactEditPhoneBinding((LinearLayout) rootView, itemComment, itemDelete,
          itemImage, itemType, itemValue);
    }
    // For example, if item_type and item_value are both missing, the first three lookups pass,
    // item_type breaks out, and the message ends with id/item_type.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
