/*
 * Binds view_settings_chat_folder_item, a LinearLayout row with title and summary TextViews and an
 * ImageView named dragger. inflate builds the row and attaches it only on request. bind resolves
 * title, summary and dragger in that order and throws on the first missing one, so a returned
 * binding always has all three.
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

/**
 * Binding for view_settings_chat_folder_item.
 */
public final class ViewSettingsChatFolderItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView summary;

  @NonNull
  public final ImageView dragger;

  private ViewSettingsChatFolderItemBinding(@NonNull LinearLayout rootView, @NonNull TextView title, @NonNull TextView summary, @NonNull ImageView dragger) {
    this.rootView = rootView;
    this.title = title;
    this.summary = summary;
    this.dragger = dragger;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSettingsChatFolderItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSettingsChatFolderItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The row is returned itself rather than parent because attach is false; parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.view_settings_chat_folder_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSettingsChatFolderItemBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so a break leaves it on the first view that returned null.
    int id;
    missingId: {
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = R.id.dragger;
      ImageView dragger = ViewBindings.findChildViewById(rootView, id);
      if (dragger == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout.
      return new ViewSettingsChatFolderItemBinding((LinearLayout) rootView, title, summary, dragger);
    }
    // getResourceName gives the package:type/entry form of id. Example: a missing dragger produces
    // a message ending in package:id/dragger.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
