/*
 * Binds the views of the item_cardsheet_sip layout into one object of typed fields, so callers
 * reach a left icon, right icon, title, subtitle, value text and switch without repeated lookups.
 * Either inflate overload creates the layout and hands its root to bind. bind looks up each child
 * by id in a fixed order and builds the binding only when all are found. The fields are final and
 * set once in the private constructor, so a binding keeps pointing at the view tree it was built
 * from.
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

public final class ItemCardsheetSipBinding implements ViewBinding {
  /**
   * Same LinearLayout object as the public rootView field, since bind passes the root view to both
   * constructor parameters.
   */
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final ImageView leftIcon;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final ImageView rightIcon;

  /**
   * Refers to the inflated root itself, not a child; bind casts the root to fill it instead of
   * looking it up by id.
   */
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

  private ItemCardsheetSipBinding(@NonNull LinearLayout root, @NonNull ImageView leftIcon,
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
  public static ItemCardsheetSipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCardsheetSipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so parent only supplies layout parameters. When
    // attachToParent is true the root is added afterwards by addView, which needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.item_cardsheet_sip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCardsheetSipBinding bind(@NonNull View rootView) {
    // A missing child view breaks out to report its id.
    int id;
    // Lookup order is leftIcon, linearLayout, rightIcon, subtitleView, titleView, toggleView,
    // valueView. When several are absent, id holds the earliest one in that order.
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

      // The cast comes after three lookups, so a root that is not a LinearLayout fails with
      // ClassCastException only once leftIcon, linearLayout and rightIcon have been found.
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
      SwitchCompat toggleView = ViewBindings.findChildViewById(rootView, id);
      if (toggleView == null) {
        break missingId;
      }

      id = R.id.valueView;
      TextView valueView = ViewBindings.findChildViewById(rootView, id);
      if (valueView == null) {
        break missingId;
      }

      return new ItemCardsheetSipBinding((LinearLayout) rootView, leftIcon, linearLayout, rightIcon,
          rootView_, subtitleView, titleView, toggleView, valueView);
    }
    // Reports the first missing id in lookup order, as a full resource name such as
    // "com.pelmebex.talker:id/titleView".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
