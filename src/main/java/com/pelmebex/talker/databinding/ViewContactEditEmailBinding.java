/*
 * Binds the view_contact_edit_email layout: a LinearLayout root with two AppCompatEditText fields,
 * for a value and a comment, and two ImageViews. Both inflate overloads hand the inflated root to
 * bind. bind looks up the four item_ ids in alphabetical order, jumps to the error path at the
 * first one that is missing, and otherwise builds the binding.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewContactEditEmailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatEditText itemComment;

  @NonNull
  public final ImageView itemDelete;

  @NonNull
  public final ImageView itemImage;

  @NonNull
  public final AppCompatEditText itemValue;

  private ViewContactEditEmailBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatEditText itemComment, @NonNull ImageView itemDelete,
      @NonNull ImageView itemImage, @NonNull AppCompatEditText itemValue) {
    this.rootView = rootView;
    this.itemComment = itemComment;
    this.itemDelete = itemDelete;
    this.itemImage = itemImage;
    this.itemValue = itemValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewContactEditEmailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewContactEditEmailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false during inflation so that the layout root is returned and bound; the parent
    // only supplies LayoutParams. addView attaches it afterwards and needs a non-null parent if
    // attachToParent is true.
    View root = inflater.inflate(R.layout.view_contact_edit_email, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewContactEditEmailBinding bind(@NonNull View rootView) {
    // Each step records the id being looked up, so a missing view can be named in the exception.
    int id;
    // The ids here are the generic item_ names, so the views are found by those ids alone.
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

      id = R.id.item_value;
      // The lookup is generic, so a view with this id that is not an AppCompatEditText throws
      // ClassCastException here instead of being treated as missing.
      AppCompatEditText itemValue = ViewBindings.findChildViewById(rootView, id);
      if (itemValue == null) {
        break missingId;
      }

      // This cast requires the layout root to be a LinearLayout.
      return new ViewContactEditEmailBinding((LinearLayout) rootView, itemComment, itemDelete,
          itemImage, itemValue);
    }
    // If item_delete and item_value are both absent, item_comment passes, item_delete breaks out,
    // and the message ends with id/item_delete.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
