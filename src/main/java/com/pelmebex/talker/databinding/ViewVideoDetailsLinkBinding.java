/*
 * Binds the view_video_details_link layout, a RelativeLayout root holding two ImageViews and two
 * TextViews, to one final field per child. Both inflate overloads end in bind, which finds each
 * child by id in a fixed order. It builds the binding only when all four are found; otherwise it
 * throws, naming the first id that is missing. The fields are set once in the private constructor,
 * so bind is the only way to get an instance.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewVideoDetailsLinkBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView copyLink;

  @NonNull
  public final TextView label;

  @NonNull
  public final TextView link;

  @NonNull
  public final ImageView shareLink;

  private ViewVideoDetailsLinkBinding(@NonNull RelativeLayout rootView, @NonNull ImageView copyLink,
      @NonNull TextView label, @NonNull TextView link, @NonNull ImageView shareLink) {
    this.rootView = rootView;
    this.copyLink = copyLink;
    this.label = label;
    this.link = link;
    this.shareLink = shareLink;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewVideoDetailsLinkBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root's layout_ attributes have no container to resolve against and
    // the root is returned detached; the caller must add getRoot to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewVideoDetailsLinkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, so the returned View is the layout
    // root and not the parent; parent is still passed so LayoutParams suited to it are built. When
    // attachToParent is true, parent must be non-null or addView below fails.
    View root = inflater.inflate(R.layout.view_video_details_link, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewVideoDetailsLinkBinding bind(@NonNull View rootView) {
    int id;
    // Each id is assigned before its lookup, so after a break id holds the view that was not
    // found. For example, with both label and link absent the message names label, because its
    // lookup runs first.
    missingId: {
      id = R.id.copyLink;
      ImageView copyLink = ViewBindings.findChildViewById(rootView, id);
      if (copyLink == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.link;
      TextView link = ViewBindings.findChildViewById(rootView, id);
      if (link == null) {
        break missingId;
      }

      id = R.id.shareLink;
      ImageView shareLink = ViewBindings.findChildViewById(rootView, id);
      if (shareLink == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a RelativeLayout, since
      // getRoot is declared to return that type.
      return new ViewVideoDetailsLinkBinding((RelativeLayout) rootView, copyLink, label, link,
          shareLink);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
