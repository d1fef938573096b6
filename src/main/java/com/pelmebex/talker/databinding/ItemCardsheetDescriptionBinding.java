/*
 * Binds the item_cardsheet_description layout. inflate produces the tree and bind requires two
 * text views inside a LinearLayout root, then builds the binding through the private constructor.
 * The root reaches the instance twice: privately for getRoot and publicly as rootView. A missing
 * text view ends in a NullPointerException naming its id.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ItemCardsheetDescriptionBinding implements ViewBinding {
  /**
   * Holds the same LinearLayout as rootView, since bind passes rootView for both.
   */
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final TextView descriptionView;

  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView titleView;

  private ItemCardsheetDescriptionBinding(@NonNull LinearLayout root,
      @NonNull TextView descriptionView, @NonNull LinearLayout rootView,
      @NonNull TextView titleView) {
    this.root = root;
    this.descriptionView = descriptionView;
    this.rootView = rootView;
    this.titleView = titleView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static ItemCardsheetDescriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCardsheetDescriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params without attaching. The explicit addView follows only on
    // request and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_cardsheet_description, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCardsheetDescriptionBinding bind(@NonNull View rootView) {
    int id;
    // Setting id before each lookup means a break leaves it at the missing child. If
    // descriptionView is found but titleView is not, titleView is reported.
    missingId: {
      id = R.id.descriptionView;
      TextView descriptionView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionView == null) {
        break missingId;
      }

      // The cast runs before titleView is looked up, so a non-LinearLayout root throws
      // ClassCastException even when titleView is missing.
      LinearLayout rootView_ = (LinearLayout) rootView;

      id = R.id.titleView;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      return new ItemCardsheetDescriptionBinding((LinearLayout) rootView, descriptionView, rootView_,
          titleView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
