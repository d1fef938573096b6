/*
 * Binds the item_dnd_settings layout, a LinearLayout holding a checkmark image and a title text.
 * inflate builds the layout and passes its root to bind. bind resolves checkmark then title by id
 * and throws a NullPointerException naming the first one it cannot find.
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

public final class ItemDndSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView checkmark;

  @NonNull
  public final TextView title;

  private ItemDndSettingsBinding(@NonNull LinearLayout rootView, @NonNull ImageView checkmark,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.checkmark = checkmark;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDndSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDndSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and attaches manually only when asked. attachToParent true with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.item_dnd_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDndSettingsBinding bind(@NonNull View rootView) {
    // A missing child view breaks out to report its id.
    int id;
    // If checkmark is absent, the title lookup is skipped and id still holds R.id.checkmark for
    // the message.
    missingId: {
      id = R.id.checkmark;
      ImageView checkmark = ViewBindings.findChildViewById(rootView, id);
      if (checkmark == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root cast happens last, so a root that is not a LinearLayout passes both lookups
      // before failing with ClassCastException.
      return new ItemDndSettingsBinding((LinearLayout) rootView, checkmark, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
