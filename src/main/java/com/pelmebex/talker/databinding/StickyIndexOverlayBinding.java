/*
 * Binds sticky_index_overlay by inflating it straight into a caller-supplied parent, so the
 * binding's root is that parent rather than a view of the layout's own. Only the section_name
 * TextView is required.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class StickyIndexOverlayBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView sectionName;

  private StickyIndexOverlayBinding(@NonNull View rootView, @NonNull TextView sectionName) {
    this.rootView = rootView;
    this.sectionName = sectionName;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static StickyIndexOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The annotation is not enforced at run time, so this check gives a clear NullPointerException
    // naming parent.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // This overload attaches the inflated views to parent, so bind is given parent and searches
    // its children for section_name.
    inflater.inflate(R.layout.sticky_index_overlay, parent);
    return bind(parent);
  }

  @NonNull
  public static StickyIndexOverlayBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.section_name;
      TextView sectionName = ViewBindings.findChildViewById(rootView, id);
      if (sectionName == null) {
        break missingId;
      }

      return new StickyIndexOverlayBinding(rootView, sectionName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
