/*
 * Inflates or wraps the fragment_settings_devices layout and binds its LinearLayout root to a
 * single RecyclerView named list. The root also fills the frame field, so frame and getRoot return
 * the same view. The inflate overloads pass the tree to bind. Bind casts the root, looks up list,
 * and either constructs the binding or throws naming the missing ID.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class FragmentSettingsDevicesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as the root; bind casts rootView rather than searching for an ID.
   */
  @NonNull
  public final LinearLayout frame;

  @NonNull
  public final RecyclerView list;

  private FragmentSettingsDevicesBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout frame, @NonNull RecyclerView list) {
    this.rootView = rootView;
    this.frame = frame;
    this.list = list;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsDevicesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsDevicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that the layout root comes back for bind. The parent, if
    // any, only supplies layout parameters.
    View root = inflater.inflate(R.layout.fragment_settings_devices, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsDevicesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    LinearLayout frame = (LinearLayout) rootView;

    // The cast happens before the labeled block, so a non-LinearLayout root throws
    // ClassCastException before list is looked up.
    int id;
    missingId: {
      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      return new FragmentSettingsDevicesBinding((LinearLayout) rootView, frame, list);
    }
    // Only a missing list view can lead here, so the message ends in "id/list".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
