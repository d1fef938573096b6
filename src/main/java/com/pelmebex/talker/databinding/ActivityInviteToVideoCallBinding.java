/*
 * Binds the activity_invite_to_video_call layout: a toolbar, an included group-member selection
 * page wrapped in a ViewCreateGroupBinding, and a blockingOverlay FrameLayout. inflate creates the
 * tree, and bind resolves the three children in order. bind turns the included page into its own
 * binding before the overlay is checked, and getRoot returns the FrameLayout root.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

/**
 * Binding for activity_invite_to_video_call.
 */
public final class ActivityInviteToVideoCallBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * A nested binding whose views come from ViewCreateGroupBinding.bind over the included subtree.
   * Its views are reached as pageSelectGroupMembers followed by that binding's fields.
   */
  @NonNull
  public final ViewCreateGroupBinding pageSelectGroupMembers;

  @NonNull
  public final FrameLayout blockingOverlay;

  private ActivityInviteToVideoCallBinding(@NonNull FrameLayout rootView, @NonNull Toolbar toolbar, @NonNull ViewCreateGroupBinding pageSelectGroupMembers, @NonNull FrameLayout blockingOverlay) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.pageSelectGroupMembers = pageSelectGroupMembers;
    this.blockingOverlay = blockingOverlay;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInviteToVideoCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInviteToVideoCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_invite_to_video_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInviteToVideoCallBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.page_select_group_members;
      View pageSelectGroupMembers = ViewBindings.findChildViewById(rootView, id);
      if (pageSelectGroupMembers == null) {
        break missingId;
      }
      // Runs before the overlay lookup, so any exception thrown while binding the included page
      // surfaces first, even if blocking_overlay is also absent.
      ViewCreateGroupBinding binding_pageSelectGroupMembers = ViewCreateGroupBinding.bind(pageSelectGroupMembers);

      id = R.id.blocking_overlay;
      FrameLayout blockingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (blockingOverlay == null) {
        break missingId;
      }

      // The root passed to bind must be a FrameLayout for this cast to succeed.
      return new ActivityInviteToVideoCallBinding((FrameLayout) rootView, toolbar, binding_pageSelectGroupMembers, blockingOverlay);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
