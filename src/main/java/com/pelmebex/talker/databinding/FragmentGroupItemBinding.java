/*
 * Holds typed references to the seven views of the fragment_group_item layout under a LinearLayout
 * root. The two inflate overloads create the tree and defer to bind, which checks the ids one
 * after another in the order below. bind stops at the first absent id and reports its resource
 * name in a NullPointerException. Every public field is final and non-null once a binding exists,
 * since the constructor is reached only after all lookups succeed.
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
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class FragmentGroupItemBinding implements ViewBinding {
  /**
   * Exposed through getRoot with the narrower LinearLayout return type, so callers need no cast.
   */
  private final LinearLayout rootView;

  @NonNull
  public final TextView itemDescription;

  @NonNull
  public final ImageView itemImage;

  @NonNull
  public final TextView itemKey;

  @NonNull
  public final ImageView itemLeftImage;

  @NonNull
  public final SwitchCompat itemSwitch;

  @NonNull
  public final TextView itemValue;

  @NonNull
  public final LinearLayout linearLayout;

  private FragmentGroupItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView itemDescription, @NonNull ImageView itemImage, @NonNull TextView itemKey,
      @NonNull ImageView itemLeftImage, @NonNull SwitchCompat itemSwitch,
      @NonNull TextView itemValue, @NonNull LinearLayout linearLayout) {
    this.rootView = rootView;
    this.itemDescription = itemDescription;
    this.itemImage = itemImage;
    this.itemKey = itemKey;
    this.itemLeftImage = itemLeftImage;
    this.itemSwitch = itemSwitch;
    this.itemValue = itemValue;
    this.linearLayout = linearLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGroupItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): the root is created detached and without
    // parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGroupItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_group_item, parent, false);
    if (attachToParent) {
      // Inflation above never attaches, so this manual add is what attachToParent controls; parent
      // must not be null here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGroupItemBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in "id" for the error message.
    int id;
    missingId: {
      id = R.id.item_description;
      TextView itemDescription = ViewBindings.findChildViewById(rootView, id);
      if (itemDescription == null) {
        break missingId;
      }

      id = R.id.item_image;
      ImageView itemImage = ViewBindings.findChildViewById(rootView, id);
      if (itemImage == null) {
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

      id = R.id.item_switch;
      // Assigning to a SwitchCompat local casts the found view. The layout must use SwitchCompat
      // or a subclass under item_switch, or this line throws a ClassCastException.
      SwitchCompat itemSwitch = ViewBindings.findChildViewById(rootView, id);
      if (itemSwitch == null) {
        break missingId;
      }

      id = R.id.item_value;
      TextView itemValue = ViewBindings.findChildViewById(rootView, id);
      if (itemValue == null) {
        break missingId;
      }

      // The root itself arrives as rootView; this lookup finds a view below it that carries the
      // linearLayout id.
      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      return new FragmentGroupItemBinding((LinearLayout) rootView, itemDescription, itemImage,
          itemKey, itemLeftImage, itemSwitch, itemValue, linearLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
