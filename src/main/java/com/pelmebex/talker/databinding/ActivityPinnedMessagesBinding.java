/*
 * Holds typed references to the activity_pinned_messages layout's views: a toolbar from the
 * ellevio UI package, a bound frame, a fragment container, a bottom panel and the TextView
 * unpinAll, under a LinearLayout root. inflate creates the layout and hands it to bind, which may
 * also be used on its own. bind resolves five IDs in a fixed order and throws on the first missing
 * one, naming it.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.BoundLinearLayout;
import ellevio.ui.elements.Toolbar;

public final class ActivityPinnedMessagesBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the bound view to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout bottomPanel;

  /**
   * Bound from R.id.bound_frame, not boundFrame as in the other layouts here, so the field and ID
   * names differ.
   */
  @NonNull
  public final BoundLinearLayout boundFrame;

  @NonNull
  public final FragmentContainerView messagesContainer;

  /**
   * This is ellevio.ui.elements.Toolbar, not the androidx Toolbar. The view under R.id.toolbar
   * must be of this class.
   */
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView unpinAll;

  private ActivityPinnedMessagesBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout bottomPanel, @NonNull BoundLinearLayout boundFrame,
      @NonNull FragmentContainerView messagesContainer, @NonNull Toolbar toolbar,
      @NonNull TextView unpinAll) {
    this.rootView = rootView;
    this.bottomPanel = bottomPanel;
    this.boundFrame = boundFrame;
    this.messagesContainer = messagesContainer;
    this.toolbar = toolbar;
    this.unpinAll = unpinAll;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPinnedMessagesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPinnedMessagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false only shapes the root's layout params for it; attachToParent
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_pinned_messages, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPinnedMessagesBinding bind(@NonNull View rootView) {
    // Breaks out of the block at the first required view that is missing.
    int id;
    missingId: {
      id = R.id.bottomPanel;
      FrameLayout bottomPanel = ViewBindings.findChildViewById(rootView, id);
      if (bottomPanel == null) {
        break missingId;
      }

      id = R.id.bound_frame;
      BoundLinearLayout boundFrame = ViewBindings.findChildViewById(rootView, id);
      if (boundFrame == null) {
        break missingId;
      }

      id = R.id.messagesContainer;
      FragmentContainerView messagesContainer = ViewBindings.findChildViewById(rootView, id);
      if (messagesContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // If the view under this ID is another toolbar class, the generic lookup fails with
      // ClassCastException on assignment, not with the missing-view error.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.unpinAll;
      TextView unpinAll = ViewBindings.findChildViewById(rootView, id);
      if (unpinAll == null) {
        break missingId;
      }

      return new ActivityPinnedMessagesBinding((LinearLayout) rootView, bottomPanel, boundFrame,
          messagesContainer, toolbar, unpinAll);
    }
    // If bottomPanel and unpinAll are both missing, bottomPanel is checked first and is the only
    // one in the message, by its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
