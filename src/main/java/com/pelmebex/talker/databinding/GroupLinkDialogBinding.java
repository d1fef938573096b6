/*
 * Binds the views of the group_link_dialog layout, rooted at a FrameLayout, to six typed final
 * fields, one of them a ShimmerLayout from the io.supercharge.shimmerlayout library. Either
 * inflate overload inflates the layout and passes its root to bind, or callers call bind on an
 * existing tree from that layout. bind checks each child in field-name order and builds the
 * binding only when all six are present; otherwise it throws, naming the first missing ID.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import io.supercharge.shimmerlayout.ShimmerLayout;

public final class GroupLinkDialogBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout copyLink;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView link;

  @NonNull
  public final View linkStub;

  @NonNull
  public final LinearLayout renewLink;

  @NonNull
  public final ShimmerLayout shimmerView;

  /**
   * Private, so every instance comes from bind with all six view arguments already checked for
   * null.
   */
  private GroupLinkDialogBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout copyLink,
      @NonNull TextView description, @NonNull TextView link, @NonNull View linkStub,
      @NonNull LinearLayout renewLink, @NonNull ShimmerLayout shimmerView) {
    this.rootView = rootView;
    this.copyLink = copyLink;
    this.description = description;
    this.link = link;
    this.linkStub = linkStub;
    this.renewLink = renewLink;
    this.shimmerView = shimmerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GroupLinkDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, layout_ attributes on the root FrameLayout are not applied at this
    // point.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GroupLinkDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the FrameLayout root that bind casts; with
    // true it would be the parent.
    View root = inflater.inflate(R.layout.group_link_dialog, parent, false);
    // A true flag needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GroupLinkDialogBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its ID.
    int id;
    // The labelled block lets each failed lookup skip the constructor call, with id holding the ID
    // that failed.
    missingId: {
      id = R.id.copyLink;
      LinearLayout copyLink = ViewBindings.findChildViewById(rootView, id);
      if (copyLink == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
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

      id = R.id.renewLink;
      LinearLayout renewLink = ViewBindings.findChildViewById(rootView, id);
      if (renewLink == null) {
        break missingId;
      }

      id = R.id.shimmerView;
      // The view under the shimmerView ID must be a ShimmerLayout, or the implicit cast throws
      // ClassCastException.
      ShimmerLayout shimmerView = ViewBindings.findChildViewById(rootView, id);
      if (shimmerView == null) {
        break missingId;
      }

      // The cast requires rootView to be the FrameLayout at the layout's root.
      return new GroupLinkDialogBinding((FrameLayout) rootView, copyLink, description, link,
          linkStub, renewLink, shimmerView);
    }
    // getResourceName gives the full package:type/entry name of the failed ID, e.g. a missing
    // shimmerView is reported under its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
