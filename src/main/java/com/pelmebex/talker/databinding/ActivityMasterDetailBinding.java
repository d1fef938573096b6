/*
 * Gives typed, non-null access to the views of the activity_master_detail layout: thirteen
 * descendants found by id, plus the root RelativeLayout, which is exposed through getRoot and the
 * public rootView field. inflate builds the tree from that layout and passes its root to bind,
 * while bind alone works on a tree built elsewhere. bind resolves the views in a fixed order and
 * throws on the first missing one, so no instance is ever built with a null view. The private
 * constructor is reached only from bind and fixes every reference for the binding's lifetime.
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
import ellevio.ui.elements.FreezableRelativeLayout;
import ellevio.ui.elements.Toolbar;

public final class ActivityMasterDetailBinding implements ViewBinding {
  /**
   * Backing field for getRoot; it is the same object as the public rootView field.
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
  public final FreezableRelativeLayout detailsPane;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final FragmentContainerView mainContent;

  @NonNull
  public final LinearLayout masterPane;

  /**
   * Holds the root layout itself, set from the bind argument by a cast instead of a child lookup.
   */
  @NonNull
  public final RelativeLayout rootView;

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
   * Only bind calls this, after every lookup has passed its null check.
   */
  private ActivityMasterDetailBinding(@NonNull RelativeLayout rootView_,
      @NonNull MaterialAvatarView avatar, @NonNull MaterialAvatarView avatar1,
      @NonNull TextView badgeUnreadChatsCount, @NonNull FragmentContainerView detailsContent,
      @NonNull FreezableRelativeLayout detailsPane, @NonNull ImageView logo,
      @NonNull FragmentContainerView mainContent, @NonNull LinearLayout masterPane,
      @NonNull RelativeLayout rootView, @NonNull TextView subtitleView,
      @NonNull TextView titleView, @NonNull TextView titleView1, @NonNull Toolbar toolbarDetails,
      @NonNull Toolbar toolbarMain) {
    this.rootView_ = rootView_;
    this.avatar = avatar;
    this.avatar1 = avatar1;
    this.badgeUnreadChatsCount = badgeUnreadChatsCount;
    this.detailsContent = detailsContent;
    this.detailsPane = detailsPane;
    this.logo = logo;
    this.mainContent = mainContent;
    this.masterPane = masterPane;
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
    return rootView_;
  }

  /**
   * With no parent, the root gets no layout params from a parent and is returned unattached.
   */
  @NonNull
  public static ActivityMasterDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToRoot stays false so inflate returns the layout's root rather than the parent. When a
   * parent is given, it is used only for layout params and, if asked, for addView afterwards.
   */
  @NonNull
  public static ActivityMasterDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_master_detail, parent, false);
    // attachToParent true requires a non-null parent; otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each required view is looked up among the root's descendants, and the first null result breaks
   * out of the labelled block with id naming that view. Example: a tree lacking details_pane
   * passes the first four lookups, exits at the fifth with id equal to R.id.details_pane, and
   * throws with that resource name.
   */
  @NonNull
  public static ActivityMasterDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.avatar;
      // The variable's type decides the cast, so a view of another class under this id throws
      // ClassCastException instead of yielding null.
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

      id = R.id.details_pane;
      FreezableRelativeLayout detailsPane = ViewBindings.findChildViewById(rootView, id);
      if (detailsPane == null) {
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

      id = R.id.master_pane;
      LinearLayout masterPane = ViewBindings.findChildViewById(rootView, id);
      if (masterPane == null) {
        break missingId;
      }

      // The root is cast after the masterPane lookup. A root of another class therefore fails here
      // with ClassCastException only when the views before it were all found.
      RelativeLayout rootView_ = (RelativeLayout) rootView;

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

      // The first argument and rootView_ are one object, stored both in the private root field and
      // in the public rootView field.
      return new ActivityMasterDetailBinding((RelativeLayout) rootView, avatar, avatar1,
          badgeUnreadChatsCount, detailsContent, detailsPane, logo, mainContent, masterPane,
          rootView_, subtitleView, titleView, titleView1, toolbarDetails, toolbarMain);
    }
    // Reached only via a break, with id set to the missing view's id; getResourceName makes that
    // id readable in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
