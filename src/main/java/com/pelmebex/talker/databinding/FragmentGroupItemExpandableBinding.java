/*
 * Holds typed references to the views of the fragment_group_item_expandable layout, rooted in a
 * LinearLayout. inflate creates the tree and passes its root to bind. bind looks up the divider,
 * key text, left image and item_parent container in that order and either builds the binding or
 * throws a NullPointerException naming the first missing id.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class FragmentGroupItemExpandableBinding implements ViewBinding {
  private final LinearLayout rootView;

  @NonNull
  public final View groupDivider;

  @NonNull
  public final TextView itemKey;

  @NonNull
  public final ImageView itemLeftImage;

  @NonNull
  public final LinearLayout itemParent;

  private FragmentGroupItemExpandableBinding(@NonNull LinearLayout rootView,
      @NonNull View groupDivider, @NonNull TextView itemKey, @NonNull ImageView itemLeftImage,
      @NonNull LinearLayout itemParent) {
    this.rootView = rootView;
    this.groupDivider = groupDivider;
    this.itemKey = itemKey;
    this.itemLeftImage = itemLeftImage;
    this.itemParent = itemParent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGroupItemExpandableBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGroupItemExpandableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When given, parent only lends layout params here; attaching happens in the next step and
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_group_item_expandable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGroupItemExpandableBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in "id" for the error message.
    int id;
    missingId: {
      // FragmentGroupBinding looks up the same group_divider id name. Each bind searches only
      // under its own rootView, so the two layouts can reuse it without clashing.
      id = R.id.group_divider;
      View groupDivider = ViewBindings.findChildViewById(rootView, id);
      if (groupDivider == null) {
        break missingId;
      }

      id = R.id.item_key;
      TextView itemKey = ViewBindings.findChildViewById(rootView, id);
      if (itemKey == null) {
        break missingId;
      }

      id = R.id.item_left_image;
      ImageView itemLeftImage = ViewBindings.findChildViewById(rootView, id);
      if (itemLeftImage == null) {
        break missingId;
      }

      id = R.id.item_parent;
      LinearLayout itemParent = ViewBindings.findChildViewById(rootView, id);
      if (itemParent == null) {
        break missingId;
      }

      // Reached only when all four lookups returned views, so none of the fields can be null.
      return new FragmentGroupItemExpandableBinding((LinearLayout) rootView, groupDivider,
          itemKey, itemLeftImage, itemParent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
