/*
 * Holds typed references to the views of the fragment_group layout, whose root is a CardView. Both
 * inflate overloads build the view tree and pass its root to bind. bind looks up each required
 * child by id, binds the nested footer through FragmentGroupFooterBinding, and either returns a
 * binding holding all of them or throws naming the first id not found.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class FragmentGroupBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the root to CardView, so a layout whose root is another type
   * fails there with a ClassCastException.
   */
  private final CardView rootView;

  @NonNull
  public final View groupDivider;

  @NonNull
  public final FragmentGroupFooterBinding groupFooter;

  @NonNull
  public final TextView groupTitle;

  @NonNull
  public final RecyclerView sublist;

  @NonNull
  public final LinearLayout sublistContainer;

  private FragmentGroupBinding(@NonNull CardView rootView, @NonNull View groupDivider,
      @NonNull FragmentGroupFooterBinding groupFooter, @NonNull TextView groupTitle,
      @NonNull RecyclerView sublist, @NonNull LinearLayout sublistContainer) {
    this.rootView = rootView;
    this.groupDivider = groupDivider;
    this.groupFooter = groupFooter;
    this.groupTitle = groupTitle;
    this.sublist = sublist;
    this.sublistContainer = sublistContainer;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGroupBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The tree is always inflated with attach set to false, so parent only supplies layout params
    // and attaching is done by hand below. When attachToParent is true, parent must be non-null or
    // addView throws.
    View root = inflater.inflate(R.layout.fragment_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGroupBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in "id" for the error message.
    int id;
    missingId: {
      id = R.id.group_divider;
      View groupDivider = ViewBindings.findChildViewById(rootView, id);
      if (groupDivider == null) {
        break missingId;
      }

      id = R.id.group_footer;
      View groupFooter = ViewBindings.findChildViewById(rootView, id);
      if (groupFooter == null) {
        break missingId;
      }
      // The footer is bound as soon as its view is found. A view missing from the footer's own
      // layout therefore throws from FragmentGroupFooterBinding.bind before group_title, sublist
      // and sublist_container are checked.
      FragmentGroupFooterBinding binding_groupFooter = FragmentGroupFooterBinding.bind(groupFooter);

      id = R.id.group_title;
      TextView groupTitle = ViewBindings.findChildViewById(rootView, id);
      if (groupTitle == null) {
        break missingId;
      }

      id = R.id.sublist;
      RecyclerView sublist = ViewBindings.findChildViewById(rootView, id);
      if (sublist == null) {
        break missingId;
      }

      id = R.id.sublist_container;
      LinearLayout sublistContainer = ViewBindings.findChildViewById(rootView, id);
      if (sublistContainer == null) {
        break missingId;
      }

      return new FragmentGroupBinding((CardView) rootView, groupDivider, binding_groupFooter,
          groupTitle, sublist, sublistContainer);
    }
    // getResourceName turns the numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
