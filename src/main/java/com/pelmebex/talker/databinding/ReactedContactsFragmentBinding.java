/*
 * Wraps the reacted_contacts_fragment layout, a BoundRelativeLayout root holding a delimiter view,
 * a ViewPager and a SmartTabLayout. The inflate methods create the layout and pass its root to
 * bind. bind resolves the three children in order. The first one missing is reported by resource
 * name in a NullPointerException; otherwise they are passed to the private constructor.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.pelmebex.talker.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import ellevio.ui.elements.BoundRelativeLayout;

public final class ReactedContactsFragmentBinding implements ViewBinding {
  @NonNull
  private final BoundRelativeLayout rootView;

  @NonNull
  public final View delimiter;

  @NonNull
  public final ViewPager pager;

  @NonNull
  public final SmartTabLayout tabs;

  private ReactedContactsFragmentBinding(@NonNull BoundRelativeLayout rootView,
      @NonNull View delimiter, @NonNull ViewPager pager, @NonNull SmartTabLayout tabs) {
    this.rootView = rootView;
    this.delimiter = delimiter;
    this.pager = pager;
    this.tabs = tabs;
  }

  @Override
  @NonNull
  public BoundRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReactedContactsFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReactedContactsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Detached inflation keeps bind working on the layout root; when attaching, the parent is only
    // used through addView and must not be null.
    View root = inflater.inflate(R.layout.reacted_contacts_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReactedContactsFragmentBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so after an early exit it names the view that was not found.
    int id;
    missingId: {
      id = R.id.delimiter;
      // delimiter is held as a plain View, so any view type with that id satisfies the check.
      View delimiter = ViewBindings.findChildViewById(rootView, id);
      if (delimiter == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      // Example: with delimiter and pager present but tabs absent, the block is left here and id
      // holds R.id.tabs.
      id = R.id.tabs;
      SmartTabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      // Reached only after all three lookups succeed; the root must be a BoundRelativeLayout or
      // the cast throws ClassCastException.
      return new ReactedContactsFragmentBinding((BoundRelativeLayout) rootView, delimiter, pager,
          tabs);
    }
    // Only the first missing view is reported, because each break skips the lookups after it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
