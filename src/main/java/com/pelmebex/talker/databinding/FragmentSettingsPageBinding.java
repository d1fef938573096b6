/*
 * Inflates or wraps the fragment_settings_page layout and binds its FrameLayout root to three
 * descendants: an overlay View, a ScrollView, and a LinearLayout named frame. Here frame is found
 * by ID beneath the root rather than being the root itself. The inflate overloads lead into bind,
 * which checks the three IDs in order. The constructor is called only when all three are found,
 * and a missing one ends in a NullPointerException naming it.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class FragmentSettingsPageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View blockingOverlay;

  /**
   * A descendant of the root, located by ID, so it is a different view from getRoot().
   */
  @NonNull
  public final LinearLayout frame;

  @NonNull
  public final ScrollView frameScroll;

  private FragmentSettingsPageBinding(@NonNull FrameLayout rootView,
      @NonNull View blockingOverlay, @NonNull LinearLayout frame,
      @NonNull ScrollView frameScroll) {
    this.rootView = rootView;
    this.blockingOverlay = blockingOverlay;
    this.frame = frame;
    this.frameScroll = frameScroll;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsPageBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment; the returned root has no layout parameters from a parent until
    // the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Keeps attachToRoot false so that the layout root is returned for bind. The parent only
    // shapes layout parameters.
    View root = inflater.inflate(R.layout.fragment_settings_page, parent, false);
    if (attachToParent) {
      // Throws a NullPointerException if attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsPageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Order is blockingOverlay, frame, frame_scroll. id is set before each lookup so that a break
    // reports the right resource.
    missingId: {
      id = R.id.blockingOverlay;
      View blockingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (blockingOverlay == null) {
        break missingId;
      }

      id = R.id.frame;
      LinearLayout frame = ViewBindings.findChildViewById(rootView, id);
      if (frame == null) {
        break missingId;
      }

      id = R.id.frame_scroll;
      ScrollView frameScroll = ViewBindings.findChildViewById(rootView, id);
      if (frameScroll == null) {
        break missingId;
      }

      // The cast requires a FrameLayout as the layout's root element, or ClassCastException is
      // thrown.
      return new FragmentSettingsPageBinding((FrameLayout) rootView, blockingOverlay, frame,
          frameScroll);
    }
    // For example, with blockingOverlay and frame present but frame_scroll absent, the message
    // ends in "id/frame_scroll".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
