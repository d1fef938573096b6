/*
 * Holds typed references to the views of the item_cardsheet_videocall_record layout: two images, a
 * CircularProgressButton, a title and a subtitle inside a LinearLayout root. The inflate overloads
 * create the layout and delegate to bind, which finds each child by id. It constructs the binding
 * only if every child is present. The first child not found stops the search, and its resource
 * name goes into the message of a NullPointerException.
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

import ellevio.ui.elements.CircularProgressButton;

public final class ItemCardsheetVideocallRecordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final ImageView iconLeft;

  @NonNull
  public final ImageView infoIcon;

  @NonNull
  public final CircularProgressButton progressIndicator;

  /**
   * Same object as the private root field; both come from casting the view passed to bind.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private ItemCardsheetVideocallRecordBinding(@NonNull LinearLayout root,
      @NonNull ImageView iconLeft, @NonNull ImageView infoIcon,
      @NonNull CircularProgressButton progressIndicator, @NonNull LinearLayout rootView,
      @NonNull TextView subtitle, @NonNull TextView title) {
    this.root = root;
    this.iconLeft = iconLeft;
    this.infoIcon = infoIcon;
    this.progressIndicator = progressIndicator;
    this.rootView = rootView;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static ItemCardsheetVideocallRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCardsheetVideocallRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, while parent still shapes the layout
    // parameters. The manual addView below then requires parent to be non-null.
    View root = inflater.inflate(R.layout.item_cardsheet_videocall_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCardsheetVideocallRecordBinding bind(@NonNull View rootView) {
    // A missing child view breaks out to report its id.
    int id;
    // Children are checked in the order icon_left, info_icon, progress_indicator, subtitle, title.
    // On a miss, id keeps the last one assigned.
    missingId: {
      id = R.id.icon_left;
      ImageView iconLeft = ViewBindings.findChildViewById(rootView, id);
      if (iconLeft == null) {
        break missingId;
      }

      id = R.id.info_icon;
      ImageView infoIcon = ViewBindings.findChildViewById(rootView, id);
      if (infoIcon == null) {
        break missingId;
      }

      id = R.id.progress_indicator;
      CircularProgressButton progressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      // The cast sits between lookups, so a root of another type throws ClassCastException only
      // after the first three children are found.
      LinearLayout rootView_ = (LinearLayout) rootView;

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ItemCardsheetVideocallRecordBinding((LinearLayout) rootView, iconLeft, infoIcon,
          progressIndicator, rootView_, subtitle, title);
    }
    // For example, with every view present except title, id is R.id.title here and the message
    // carries that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
