/*
 * Gives typed access to the eight children of the view_calls_history_item layout (images and text
 * views) under a LinearLayout root. The inflate overloads build the tree and call bind, and bind
 * can also be run on a root inflated elsewhere. bind looks the children up one by one in a fixed
 * order and stops at the first absent one, so a successful binding always has every field filled.
 * Fields are final and set only in the private constructor.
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

public final class ViewCallsHistoryItemBinding implements ViewBinding {
  /**
   * bind casts the given root to LinearLayout; a root of another type fails with
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each field's type is also the cast applied to the view found under its id, so a view of a
   * different class under that id fails with ClassCastException in bind.
   */
  @NonNull
  public final ImageView clirIcon;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView info;

  @NonNull
  public final ImageView infoButton;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageView recordIcon;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView timestamp;

  private ViewCallsHistoryItemBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView clirIcon, @NonNull ImageView icon, @NonNull TextView info,
      @NonNull ImageView infoButton, @NonNull TextView name, @NonNull ImageView recordIcon,
      @NonNull TextView subtitle, @NonNull TextView timestamp) {
    this.rootView = rootView;
    this.clirIcon = clirIcon;
    this.icon = icon;
    this.info = info;
    this.infoButton = infoButton;
    this.name = name;
    this.recordIcon = recordIcon;
    this.subtitle = subtitle;
    this.timestamp = timestamp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCallsHistoryItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCallsHistoryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching is done below, and with
    // attachToParent true a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.view_calls_history_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCallsHistoryItemBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its id.
    int id;
    // Lookups run in this fixed sequence and the first failure ends the block. For example, if
    // both info and timestamp are absent, only info is reported, because the timestamp lookup is
    // never reached.
    missingId: {
      id = R.id.clir_icon;
      ImageView clirIcon = ViewBindings.findChildViewById(rootView, id);
      if (clirIcon == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.info;
      TextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.info_button;
      ImageView infoButton = ViewBindings.findChildViewById(rootView, id);
      if (infoButton == null) {
        break missingId;
      }

      // R.id.name is a shared id, but the search is limited to this root's children, so an equally
      // named view elsewhere in the screen is not picked up.
      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.record_icon;
      ImageView recordIcon = ViewBindings.findChildViewById(rootView, id);
      if (recordIcon == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.timestamp;
      TextView timestamp = ViewBindings.findChildViewById(rootView, id);
      if (timestamp == null) {
        break missingId;
      }

      // Every one of the eight lookups has succeeded by this point, so no constructor argument is
      // null.
      return new ViewCallsHistoryItemBinding((LinearLayout) rootView, clirIcon, icon, info,
          infoButton, name, recordIcon, subtitle, timestamp);
    }
    // id holds whichever lookup broke out of the block, giving a name such as
    // com.pelmebex.talker:id/record_icon.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
