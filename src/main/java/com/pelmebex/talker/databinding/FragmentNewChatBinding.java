/*
 * Binds the new chat layout, a FrameLayout root holding a NonSwipeableViewPager and an overlay
 * view, into one object. inflate creates the layout and defers to bind, which requires both ids
 * and throws naming the first one missing.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.NonSwipeableViewPager;

public final class FragmentNewChatBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * A plain View found by id like the pager; nothing in this class sets its visibility or click
   * handling.
   */
  @NonNull
  public final View blockingOverlay;

  @NonNull
  public final NonSwipeableViewPager pager;

  private FragmentNewChatBinding(@NonNull FrameLayout rootView, @NonNull View blockingOverlay,
      @NonNull NonSwipeableViewPager pager) {
    this.rootView = rootView;
    this.blockingOverlay = blockingOverlay;
    this.pager = pager;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNewChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNewChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false to the inflater so the returned view is the layout root; attaching happens on
    // the next lines, and a null parent there would throw.
    View root = inflater.inflate(R.layout.fragment_new_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNewChatBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.blockingOverlay;
      View blockingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (blockingOverlay == null) {
        break missingId;
      }

      id = R.id.pager;
      NonSwipeableViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      // The cast requires the root to be a FrameLayout; a tree with another root type fails here
      // with ClassCastException even when both ids exist.
      return new FragmentNewChatBinding((FrameLayout) rootView, blockingOverlay, pager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
