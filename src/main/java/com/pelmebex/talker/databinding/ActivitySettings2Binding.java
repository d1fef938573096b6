/*
 * Binds the settings screen layout to typed fields so callers reach its views without
 * findViewById. Either inflate overload builds the tree from R.layout.activity_settings2 and
 * passes its root to bind. bind looks up twelve child views by id and hands them to the private
 * constructor, together with the root cast to RelativeLayout. bind is the only caller of that
 * constructor and throws at the first id it cannot resolve, so every field of an existing instance
 * is non-null.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.avatar.MaterialAvatarView;
import ellevio.ui.elements.Toolbar;

public final class ActivitySettings2Binding implements ViewBinding {
  /**
   * Same object as the public rootView field, since both are casts of the view passed to bind;
   * getRoot returns this one.
   */
  @NonNull
  private final RelativeLayout root;

  @NonNull
  public final MaterialAvatarView avatar;

  @NonNull
  public final MaterialAvatarView avatar1;

  @NonNull
  public final FragmentContainerView detailsContent;

  @NonNull
  public final LinearLayout leftPane;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final FragmentContainerView mainContent;

  @NonNull
  public final RelativeLayout rightPane;

  /**
   * Filled by casting the root rather than by an id lookup, so bind runs no missing-view check for
   * it.
   */
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final TextView subtitleView;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final TextView titleView1;

  /**
   * Both toolbars use ellevio.ui.elements.Toolbar, so a view of another class under
   * toolbar_details or toolbar_main makes bind throw ClassCastException at the assignment.
   */
  @NonNull
  public final Toolbar toolbarDetails;

  @NonNull
  public final Toolbar toolbarMain;

  /**
   * Only bind calls this. Several parameters share a type (two MaterialAvatarViews, two
   * FragmentContainerViews, three RelativeLayouts, three TextViews, two Toolbars), so swapped
   * arguments would still compile and bind views to the wrong fields.
   */
  private ActivitySettings2Binding(@NonNull RelativeLayout root, @NonNull MaterialAvatarView avatar,
      @NonNull MaterialAvatarView avatar1, @NonNull FragmentContainerView detailsContent,
      @NonNull LinearLayout leftPane, @NonNull ImageView logo,
      @NonNull FragmentContainerView mainContent, @NonNull RelativeLayout rightPane,
      @NonNull RelativeLayout rootView, @NonNull TextView subtitleView,
      @NonNull TextView titleView, @NonNull TextView titleView1, @NonNull Toolbar toolbarDetails,
      @NonNull Toolbar toolbarMain) {
    this.root = root;
    this.avatar = avatar;
    this.avatar1 = avatar1;
    this.detailsContent = detailsContent;
    this.leftPane = leftPane;
    this.logo = logo;
    this.mainContent = mainContent;
    this.rightPane = rightPane;
    this.rootView = rootView;
    this.subtitleView = subtitleView;
    this.titleView = titleView;
    this.titleView1 = titleView1;
    this.toolbarDetails = toolbarDetails;
    this.toolbarMain = toolbarMain;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return root;
  }

  @NonNull
  public static ActivitySettings2Binding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent-derived layout params and stays detached, so the
    // caller must place getRoot() itself, for example with setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettings2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, because when attaching it returns the parent rather
    // than the layout root that bind needs. The parent is still passed so that its layout params
    // apply to the root.
    View root = inflater.inflate(R.layout.activity_settings2, parent, false);
    if (attachToParent) {
      // If attachToParent is true and parent is null, this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettings2Binding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id before its lookup, so a null result breaks out of this labelled
    // block with id still naming the missing view.
    missingId: {
      id = R.id.avatar;
      MaterialAvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.avatar1;
      MaterialAvatarView avatar1 = ViewBindings.findChildViewById(rootView, id);
      if (avatar1 == null) {
        break missingId;
      }

      id = R.id.details_content;
      FragmentContainerView detailsContent = ViewBindings.findChildViewById(rootView, id);
      if (detailsContent == null) {
        break missingId;
      }

      id = R.id.leftPane;
      LinearLayout leftPane = ViewBindings.findChildViewById(rootView, id);
      if (leftPane == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.main_content;
      FragmentContainerView mainContent = ViewBindings.findChildViewById(rootView, id);
      if (mainContent == null) {
        break missingId;
      }

      id = R.id.rightPane;
      RelativeLayout rightPane = ViewBindings.findChildViewById(rootView, id);
      if (rightPane == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout throws ClassCastException here, but only after the
      // seven lookups above have succeeded.
      RelativeLayout rootView2 = (RelativeLayout) rootView;

      id = R.id.subtitleView;
      TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleView == null) {
        break missingId;
      }

      id = R.id.titleView;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.titleView1;
      TextView titleView1 = ViewBindings.findChildViewById(rootView, id);
      if (titleView1 == null) {
        break missingId;
      }

      id = R.id.toolbar_details;
      Toolbar toolbarDetails = ViewBindings.findChildViewById(rootView, id);
      if (toolbarDetails == null) {
        break missingId;
      }

      id = R.id.toolbar_main;
      Toolbar toolbarMain = ViewBindings.findChildViewById(rootView, id);
      if (toolbarMain == null) {
        break missingId;
      }

      return new ActivitySettings2Binding((RelativeLayout) rootView, avatar, avatar1, detailsContent,
          leftPane, logo, mainContent, rightPane, rootView2, subtitleView, titleView, titleView1,
          toolbarDetails, toolbarMain);
    }
    // Example: if R.id.logo resolves to nothing, id holds R.id.logo and the message ends with its
    // full name in the form <package>:id/logo. Lookups run in the order above, so only the first
    // missing view is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
