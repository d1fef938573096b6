/*
 * Binds the item_cardsheet_footer layout, whose root is a FrameLayout holding one required
 * ProgressBar. inflate creates and optionally attaches the tree, then bind finds the progress bar
 * by id. bind throws a NullPointerException naming that id if it is absent.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ItemCardsheetFooterBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar loadingIndicator;

  private ItemCardsheetFooterBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressBar loadingIndicator) {
    this.rootView = rootView;
    this.loadingIndicator = loadingIndicator;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCardsheetFooterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCardsheetFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the parent only shapes the root's layout params. A true
    // attachToParent then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.item_cardsheet_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCardsheetFooterBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block holds a single lookup. A null result breaks out with id still set to
    // loadingIndicator for the message below.
    missingId: {
      id = R.id.loadingIndicator;
      ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      // The root is cast here, so a layout whose root is not a FrameLayout throws
      // ClassCastException after the lookup succeeds.
      return new ItemCardsheetFooterBinding((FrameLayout) rootView, loadingIndicator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
