/*
 * Binds the conferences screen's root RelativeLayout to an overlay, a progress bar, a not-found
 * text and a RecyclerView. Both inflate variants end in bind, which fills the fields only when all
 * four children are found and otherwise throws a NullPointerException naming the first missing ID.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class FragmentConferencesBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Plain View type: any view class carrying this ID is accepted.
   */
  @NonNull
  public final View blockingOverlay;

  @NonNull
  public final ProgressBar loadingIndicator;

  @NonNull
  public final TextView notFound;

  @NonNull
  public final RecyclerView tabConferences;

  private FragmentConferencesBinding(@NonNull RelativeLayout rootView,
      @NonNull View blockingOverlay, @NonNull ProgressBar loadingIndicator,
      @NonNull TextView notFound, @NonNull RecyclerView tabConferences) {
    this.rootView = rootView;
    this.blockingOverlay = blockingOverlay;
    this.loadingIndicator = loadingIndicator;
    this.notFound = notFound;
    this.tabConferences = tabConferences;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConferencesBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach; the root comes back without parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConferencesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_conferences, parent, false);
    // attachToParent true with a null parent makes addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConferencesBinding bind(@NonNull View rootView) {
    int id;
    // Lookup order is overlay, progress, not_found, list; e.g. with both not_found and
    // tabConferences absent, the break happens at not_found and only that name is reported.
    missingId: {
      id = R.id.blocking_overlay;
      View blockingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (blockingOverlay == null) {
        break missingId;
      }

      id = R.id.loading_indicator;
      ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.not_found;
      TextView notFound = ViewBindings.findChildViewById(rootView, id);
      if (notFound == null) {
        break missingId;
      }

      id = R.id.tabConferences;
      // Assigned to RecyclerView; a view of another class under this ID raises ClassCastException
      // here instead of the missing-view error.
      RecyclerView tabConferences = ViewBindings.findChildViewById(rootView, id);
      if (tabConferences == null) {
        break missingId;
      }

      // The root must be a RelativeLayout or this cast throws.
      return new FragmentConferencesBinding((RelativeLayout) rootView, blockingOverlay,
          loadingIndicator, notFound, tabConferences);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
