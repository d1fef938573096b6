/*
 * Holds typed references to the views of the fragment_group_footer layout, whose root is a
 * LinearLayout. inflate builds the tree and hands its root to bind, which looks up the four
 * required children in a fixed order. bind then returns a binding or throws a NullPointerException
 * naming the first missing id. FragmentGroupBinding also calls bind directly on the view it finds
 * under group_footer, so that view must be a LinearLayout containing these children.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class FragmentGroupFooterBinding implements ViewBinding {
  private final LinearLayout rootView;

  @NonNull
  public final TextView footerKey;

  @NonNull
  public final ImageView footerLeftImage;

  @NonNull
  public final LinearLayout footerParent;

  @NonNull
  public final View groupDividerFooter;

  private FragmentGroupFooterBinding(@NonNull LinearLayout rootView, @NonNull TextView footerKey,
      @NonNull ImageView footerLeftImage, @NonNull LinearLayout footerParent,
      @NonNull View groupDividerFooter) {
    this.rootView = rootView;
    this.footerKey = footerKey;
    this.footerLeftImage = footerLeftImage;
    this.footerParent = footerParent;
    this.groupDividerFooter = groupDividerFooter;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGroupFooterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGroupFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so addView below is the only attach step. Passing attachToParent
    // as true with a null parent throws from addView.
    View root = inflater.inflate(R.layout.fragment_group_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGroupFooterBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in "id" for the error message.
    int id;
    missingId: {
      id = R.id.footer_key;
      // findChildViewById returns null rather than throwing when no child has the id, which is
      // what sends control to the break below.
      TextView footerKey = ViewBindings.findChildViewById(rootView, id);
      if (footerKey == null) {
        break missingId;
      }

      id = R.id.footer_left_image;
      ImageView footerLeftImage = ViewBindings.findChildViewById(rootView, id);
      if (footerLeftImage == null) {
        break missingId;
      }

      id = R.id.footer_parent;
      LinearLayout footerParent = ViewBindings.findChildViewById(rootView, id);
      if (footerParent == null) {
        break missingId;
      }

      id = R.id.group_divider_footer;
      View groupDividerFooter = ViewBindings.findChildViewById(rootView, id);
      if (groupDividerFooter == null) {
        break missingId;
      }

      // The cast requires the view passed to bind to be a LinearLayout, including when
      // FragmentGroupBinding passes the view it found under group_footer.
      return new FragmentGroupFooterBinding((LinearLayout) rootView, footerKey, footerLeftImage,
          footerParent, groupDividerFooter);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
