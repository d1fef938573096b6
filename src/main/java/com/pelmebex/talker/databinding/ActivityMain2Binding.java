/*
 * Gives typed, non-null access to the views of the activity_main2 layout: sixteen descendants
 * found by id, plus the root RelativeLayout, which is exposed both by getRoot and by the public
 * rootView field. An instance comes from inflate, which builds the tree from that layout and hands
 * its root to bind, or from bind called directly on a tree built elsewhere. bind resolves the
 * views in a fixed order and throws on the first one it cannot find, so a returned binding never
 * holds a null reference. All fields are final and set once in the private constructor, which only
 * bind calls.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
import ellevio.ui.elements.BottomNavigationView;
import ellevio.ui.elements.FreezableRelativeLayout;
import ellevio.ui.elements.Toolbar;

public final class ActivityMain2Binding implements ViewBinding {
  /**
   * Backing field for getRoot; it holds the very view passed to bind, which is the same object as
   * the public rootView field.
   */
  @NonNull
  private final RelativeLayout rootView_;

  @NonNull
  public final MaterialAvatarView avatar;

  @NonNull
  public final MaterialAvatarView avatar1;

  @NonNull
  public final TextView badgeUnreadChatsCount;

  @NonNull
  public final FragmentContainerView detailsContent;

  @NonNull
  public final LinearLayout leftPane;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final BottomNavigationView mainBottomNavigation;

  @NonNull
  public final FragmentContainerView mainContent;

  @NonNull
  public final FrameLayout navigationBarBackground;

  @NonNull
  public final FreezableRelativeLayout rightPane;

  /**
   * The root layout itself rather than a descendant: bind fills it by casting its argument, not by
   * a child lookup.
   */
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final FrameLayout statusBarBackground;

  @NonNull
  public final TextView subtitleView;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final TextView titleView1;

  @NonNull
  public final Toolbar toolbarDetails;

  @NonNull
  public final Toolbar toolbarMain;

  /**
   * Receives only views that bind has already checked for null, in the order bind lists them;
   * rootView_ and rootView get the same object.
   */
  private ActivityMain2Binding(@NonNull RelativeLayout rootView_, @NonNull MaterialAvatarView avatar,
      @NonNull MaterialAvatarView avatar1, @NonNull TextView badgeUnreadChatsCount,
      @NonNull FragmentContainerView detailsContent, @NonNull LinearLayout leftPane,
      @NonNull ImageView logo, @NonNull BottomNavigationView mainBottomNavigation,
      @NonNull FragmentContainerView mainContent, @NonNull FrameLayout navigationBarBackground,
      @NonNull FreezableRelativeLayout rightPane, @NonNull RelativeLayout rootView,
      @NonNull FrameLayout statusBarBackground, @NonNull TextView subtitleView,
      @NonNull TextView titleView, @NonNull TextView titleView1, @NonNull Toolbar toolbarDetails,
      @NonNull Toolbar toolbarMain) {
    this.rootView_ = rootView_;
    this.avatar = avatar;
    this.avatar1 = avatar1;
    this.badgeUnreadChatsCount = badgeUnreadChatsCount;
    this.detailsContent = detailsContent;
    this.leftPane = leftPane;
    this.logo = logo;
    this.mainBottomNavigation = mainBottomNavigation;
    this.mainContent = mainContent;
    this.navigationBarBackground = navigationBarBackground;
    this.rightPane = rightPane;
    this.rootView = rootView;
    this.statusBarBackground = statusBarBackground;
    this.subtitleView = subtitleView;
    this.titleView = titleView;
    this.titleView1 = titleView1;
    this.toolbarDetails = toolbarDetails;
    this.toolbarMain = toolbarMain;
  }

  /**
   * Returns the view given to bind, typed as RelativeLayout so callers need no cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView_;
  }

  /**
   * No parent is given, so the layout's root gets no parent-derived layout params and stays
   * detached.
   */
  @NonNull
  public static ActivityMain2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false even when a parent is given. The parent still supplies layout
   * params, and the returned view is the layout's own root, which is what bind must receive;
   * inflating with attachToRoot true would return the parent instead.
   */
  @NonNull
  public static ActivityMain2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main2, parent, false);
    // A parent is required when attachToParent is true; a null parent here throws
    // NullPointerException before any view is bound.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks each required view among the root's descendants and jumps out of the labelled block on
   * the first miss, with id still holding that view's id. Example: if avatar and avatar1 are found
   * but badgeUnreadChatsCount is not, the block exits with id equal to R.id.badgeUnreadChatsCount,
   * the exception names that resource, and later views are never looked up.
   */
  @NonNull
  public static ActivityMain2Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is assigned before each lookup so that, after a break, it identifies exactly the view
    // that was missing.
    missingId: {
      id = R.id.avatar;
      // The result type is inferred from the variable, so a view of another class under this id
      // fails with ClassCastException rather than reaching the null check.
      MaterialAvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.avatar1;
      MaterialAvatarView avatar1 = ViewBindings.findChildViewById(rootView, id);
      if (avatar1 == null) {
        break missingId;
      }

      id = R.id.badgeUnreadChatsCount;
      TextView badgeUnreadChatsCount = ViewBindings.findChildViewById(rootView, id);
      if (badgeUnreadChatsCount == null) {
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

      id = R.id.main_bottom_navigation;
      BottomNavigationView mainBottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (mainBottomNavigation == null) {
        break missingId;
      }

      id = R.id.main_content;
      FragmentContainerView mainContent = ViewBindings.findChildViewById(rootView, id);
      if (mainContent == null) {
        break missingId;
      }

      id = R.id.navigation_bar_background;
      FrameLayout navigationBarBackground = ViewBindings.findChildViewById(rootView, id);
      if (navigationBarBackground == null) {
        break missingId;
      }

      id = R.id.rightPane;
      FreezableRelativeLayout rightPane = ViewBindings.findChildViewById(rootView, id);
      if (rightPane == null) {
        break missingId;
      }

      // The root is cast here, between the rightPane and statusBarBackground lookups. A root that
      // is not a RelativeLayout throws ClassCastException at this point unless an earlier lookup
      // has already broken out.
      RelativeLayout rootView_ = (RelativeLayout) rootView;

      id = R.id.status_bar_background;
      FrameLayout statusBarBackground = ViewBindings.findChildViewById(rootView, id);
      if (statusBarBackground == null) {
        break missingId;
      }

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

      // The first argument and rootView_ are the same root; they fill the private root field and
      // the public rootView field respectively.
      return new ActivityMain2Binding((RelativeLayout) rootView, avatar, avatar1,
          badgeUnreadChatsCount, detailsContent, leftPane, logo, mainBottomNavigation, mainContent,
          navigationBarBackground, rightPane, rootView_, statusBarBackground, subtitleView,
          titleView, titleView1, toolbarDetails, toolbarMain);
    }
    // Reached only through a break. getResourceName turns the failing id into its
    // package:type/name form so the message shows a readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
