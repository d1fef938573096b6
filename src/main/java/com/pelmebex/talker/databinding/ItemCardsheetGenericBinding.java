/*
 * Binds the item_cardsheet_generic layout to typed fields. inflate builds the view tree,
 * optionally attaches it to a parent and passes it to bind. bind requires seven children, namely
 * two icons, a nested LinearLayout, three text views and a SwitchCompat, and gives them to the
 * private constructor along with the LinearLayout root. Because the constructor is reachable only
 * from bind, any instance carries all seven children non-null. Otherwise bind throws a
 * NullPointerException naming the first id it could not find.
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

public final class ItemCardsheetGenericBinding implements ViewBinding {
  /**
   * Kept for getRoot. It refers to the same LinearLayout that bind also stores in the public
   * rootView field.
   */
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final ImageView leftIcon;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final ImageView rightIcon;

  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView subtitleView;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final SwitchCompat toggleView;

  @NonNull
  public final TextView valueView;

  private ItemCardsheetGenericBinding(@NonNull LinearLayout root, @NonNull ImageView leftIcon,
      @NonNull LinearLayout linearLayout, @NonNull ImageView rightIcon,
      @NonNull LinearLayout rootView, @NonNull TextView subtitleView, @NonNull TextView titleView,
      @NonNull SwitchCompat toggleView, @NonNull TextView valueView) {
    this.root = root;
    this.leftIcon = leftIcon;
    this.linearLayout = linearLayout;
    this.rightIcon = rightIcon;
    this.rootView = rootView;
    this.subtitleView = subtitleView;
    this.titleView = titleView;
    this.toggleView = toggleView;
    this.valueView = valueView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static ItemCardsheetGenericBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCardsheetGenericBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is handed to the inflater only for layout params. Attaching is done by the
    // explicit addView, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.item_cardsheet_generic, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCardsheetGenericBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup first writes its id, so a break from this labelled block leaves id at the first
    // child not found. If leftIcon, linearLayout and rightIcon exist but subtitleView does not,
    // the exception names subtitleView.
    missingId: {
      id = R.id.leftIcon;
      ImageView leftIcon = ViewBindings.findChildViewById(rootView, id);
      if (leftIcon == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.rightIcon;
      ImageView rightIcon = ViewBindings.findChildViewById(rootView, id);
      if (rightIcon == null) {
        break missingId;
      }

      // Unchecked cast between lookups: a root that is not a LinearLayout throws
      // ClassCastException here, before subtitleView is searched.
      LinearLayout rootView_ = (LinearLayout) rootView;

      id = R.id.subtitleView;
      TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleView == null) {
        break missingId;
      }

      id = R.id.titleView;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.toggleView;
      // The result must be a SwitchCompat, and a null result breaks out like the others.
      SwitchCompat toggleView = ViewBindings.findChildViewById(rootView, id);
      if (toggleView == null) {
        break missingId;
      }

      id = R.id.valueView;
      TextView valueView = ViewBindings.findChildViewById(rootView, id);
      if (valueView == null) {
        break missingId;
      }

      return new ItemCardsheetGenericBinding((LinearLayout) rootView, leftIcon, linearLayout,
          rightIcon, rootView_, subtitleView, titleView, toggleView, valueView);
    }
    // Only a break reaches here. The resource name of the id left in id becomes the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
