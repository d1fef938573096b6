/*
 * Gives typed access to the dialog_chat_edit_vks_link layout, whose root must be a
 * NestedScrollView. The inflate overloads build the tree and pass its root to bind. bind looks up
 * seven views in turn: four text views, a plain View, a LinearLayout and a ShimmerLayout from the
 * shimmerlayout library. The first view found absent stops the lookups and is named in a
 * NullPointerException; if all are present, a holder of the references with final fields is
 * returned.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import io.supercharge.shimmerlayout.ShimmerLayout;

public final class DialogChatEditVksLinkBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView adminLabel;

  @NonNull
  public final TextView copyLink;

  @NonNull
  public final TextView link;

  /**
   * Typed as plain View, so bind accepts any view class under this id.
   */
  @NonNull
  public final View linkStub;

  @NonNull
  public final LinearLayout renewLink;

  @NonNull
  public final TextView shareLink;

  @NonNull
  public final ShimmerLayout shimmer;

  private DialogChatEditVksLinkBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView adminLabel, @NonNull TextView copyLink, @NonNull TextView link,
      @NonNull View linkStub, @NonNull LinearLayout renewLink, @NonNull TextView shareLink,
      @NonNull ShimmerLayout shimmer) {
    this.rootView = rootView;
    this.adminLabel = adminLabel;
    this.copyLink = copyLink;
    this.link = link;
    this.linkStub = linkStub;
    this.renewLink = renewLink;
    this.shareLink = shareLink;
    this.shimmer = shimmer;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChatEditVksLinkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChatEditVksLinkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed only for layout params; the root is added to it below when attachToParent
    // is true, which then needs parent to be non-null.
    View root = inflater.inflate(R.layout.dialog_chat_edit_vks_link, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChatEditVksLinkBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one is named in the error.
    int id;
    missingId: {
      id = R.id.adminLabel;
      TextView adminLabel = ViewBindings.findChildViewById(rootView, id);
      if (adminLabel == null) {
        break missingId;
      }

      id = R.id.copyLink;
      TextView copyLink = ViewBindings.findChildViewById(rootView, id);
      if (copyLink == null) {
        break missingId;
      }

      id = R.id.link;
      TextView link = ViewBindings.findChildViewById(rootView, id);
      if (link == null) {
        break missingId;
      }

      // Unlike the other lookups, this one is assigned to View, so only absence, not type, can
      // make it fail.
      id = R.id.linkStub;
      View linkStub = ViewBindings.findChildViewById(rootView, id);
      if (linkStub == null) {
        break missingId;
      }

      id = R.id.renewLink;
      LinearLayout renewLink = ViewBindings.findChildViewById(rootView, id);
      if (renewLink == null) {
        break missingId;
      }

      id = R.id.shareLink;
      TextView shareLink = ViewBindings.findChildViewById(rootView, id);
      if (shareLink == null) {
        break missingId;
      }

      id = R.id.shimmer;
      // The ShimmerLayout type is checked at assignment, so a view of another class under this id
      // throws ClassCastException rather than the missing-view error.
      ShimmerLayout shimmer = ViewBindings.findChildViewById(rootView, id);
      if (shimmer == null) {
        break missingId;
      }

      return new DialogChatEditVksLinkBinding((NestedScrollView) rootView, adminLabel, copyLink,
          link, linkStub, renewLink, shareLink, shimmer);
    }
    // For example, if renewLink is absent, the message reads "Missing required view with ID:
    // com.pelmebex.talker:id/renewLink", and shareLink and shimmer are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
