/*
 * Binds the mediapicker_preview_picker_activity layout, whose RelativeLayout root is also exposed
 * as previewRoot. It has typed fields for a Toolbar, a LinearLayout with the ID toolbar, and a
 * ViewPagerCompat. inflate creates the tree and calls bind, which resolves the three children by
 * ID and throws on the first one missing.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.ViewPagerCompat;

public final class MediapickerPreviewPickerActivityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Toolbar innerToolbar;

  @NonNull
  public final RelativeLayout previewRoot;

  /**
   * This field is a LinearLayout; the Toolbar widget is innerToolbar.
   */
  @NonNull
  public final LinearLayout toolbar;

  @NonNull
  public final ViewPagerCompat viewPager;

  /**
   * Private; reached only from bind after every lookup has succeeded.
   */
  private MediapickerPreviewPickerActivityBinding(@NonNull RelativeLayout rootView,
      @NonNull Toolbar innerToolbar, @NonNull RelativeLayout previewRoot,
      @NonNull LinearLayout toolbar, @NonNull ViewPagerCompat viewPager) {
    this.rootView = rootView;
    this.innerToolbar = innerToolbar;
    this.previewRoot = previewRoot;
    this.toolbar = toolbar;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MediapickerPreviewPickerActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MediapickerPreviewPickerActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.mediapicker_preview_picker_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MediapickerPreviewPickerActivityBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.innerToolbar;
      Toolbar innerToolbar = ViewBindings.findChildViewById(rootView, id);
      if (innerToolbar == null) {
        break missingId;
      }

      // previewRoot is the root itself. findChildViewById searches only the root's descendants, so
      // the root's own ID would never be found, and this cast replaces a lookup. Nothing can be
      // missing at this step, so id is left unchanged.
      RelativeLayout previewRoot = (RelativeLayout) rootView;

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPagerCompat viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // rootView and previewRoot end up as the same object, reachable through both getRoot and the
      // public field.
      return new MediapickerPreviewPickerActivityBinding((RelativeLayout) rootView, innerToolbar,
          previewRoot, toolbar, viewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
