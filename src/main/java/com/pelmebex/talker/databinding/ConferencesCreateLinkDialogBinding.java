/*
 * Binds the create-link conference dialog: eight views inside a NestedScrollView root, among them
 * link text, copy and share actions, a join icon with its progress bar, and a ShimmerLayout.
 * Callers inflate through one of the two inflate overloads, or call bind on a tree they already
 * have. bind resolves every view by id in a fixed order and throws on the first one missing, so a
 * binding always holds all eight references.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import io.supercharge.shimmerlayout.ShimmerLayout;

public final class ConferencesCreateLinkDialogBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView copyLink;

  @NonNull
  public final ImageView joinIcon;

  @NonNull
  public final ProgressBar joinProgress;

  @NonNull
  public final TextView link;

  /**
   * Declared as a plain View, so any view class carrying this id satisfies the lookup and the
   * binding.
   */
  @NonNull
  public final View linkStub;

  @NonNull
  public final TextView shareLink;

  @NonNull
  public final ShimmerLayout shimmerView;

  @NonNull
  public final LinearLayout useLink;

  private ConferencesCreateLinkDialogBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView copyLink, @NonNull ImageView joinIcon, @NonNull ProgressBar joinProgress,
      @NonNull TextView link, @NonNull View linkStub, @NonNull TextView shareLink,
      @NonNull ShimmerLayout shimmerView, @NonNull LinearLayout useLink) {
    this.rootView = rootView;
    this.copyLink = copyLink;
    this.joinIcon = joinIcon;
    this.joinProgress = joinProgress;
    this.link = link;
    this.linkStub = linkStub;
    this.shareLink = shareLink;
    this.shimmerView = shimmerView;
    this.useLink = useLink;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ConferencesCreateLinkDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConferencesCreateLinkDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the call returns this layout's root; attaching, when
    // requested, happens right after through addView, which throws on a null parent.
    View root = inflater.inflate(R.layout.conferences_create_link_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConferencesCreateLinkDialogBinding bind(@NonNull View rootView) {
    int id;
    // Eight lookups run in declaration order. Example: if link, the fourth, is missing, copyLink,
    // joinIcon and joinProgress have been found, id equals R.id.link, and the last four are never
    // searched.
    missingId: {
      id = R.id.copyLink;
      TextView copyLink = ViewBindings.findChildViewById(rootView, id);
      if (copyLink == null) {
        break missingId;
      }

      id = R.id.joinIcon;
      ImageView joinIcon = ViewBindings.findChildViewById(rootView, id);
      if (joinIcon == null) {
        break missingId;
      }

      id = R.id.joinProgress;
      ProgressBar joinProgress = ViewBindings.findChildViewById(rootView, id);
      if (joinProgress == null) {
        break missingId;
      }

      id = R.id.link;
      TextView link = ViewBindings.findChildViewById(rootView, id);
      if (link == null) {
        break missingId;
      }

      id = R.id.linkStub;
      View linkStub = ViewBindings.findChildViewById(rootView, id);
      if (linkStub == null) {
        break missingId;
      }

      id = R.id.shareLink;
      TextView shareLink = ViewBindings.findChildViewById(rootView, id);
      if (shareLink == null) {
        break missingId;
      }

      id = R.id.shimmerView;
      // The result type comes from the assignment target, so a view of another class under this id
      // fails with ClassCastException rather than a null return.
      ShimmerLayout shimmerView = ViewBindings.findChildViewById(rootView, id);
      if (shimmerView == null) {
        break missingId;
      }

      id = R.id.useLink;
      LinearLayout useLink = ViewBindings.findChildViewById(rootView, id);
      if (useLink == null) {
        break missingId;
      }

      // The root must be a NestedScrollView for this cast to pass.
      return new ConferencesCreateLinkDialogBinding((NestedScrollView) rootView, copyLink, joinIcon,
          joinProgress, link, linkStub, shareLink, shimmerView, useLink);
    }
    // This is reached only through a break, so id always names the view whose lookup returned
    // null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
