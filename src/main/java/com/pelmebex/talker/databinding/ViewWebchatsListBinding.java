/*
 * Binds the view_webchats_list layout, a RelativeLayout root, to five child fields: a plain View,
 * a RecyclerView, a ProgressBar, a LinearLayout and a TextView. inflate builds the root,
 * optionally attaches it and then calls bind. bind resolves the children by id in a fixed order
 * and returns a binding only when all five exist; otherwise it throws a NullPointerException
 * naming the first id it did not find.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewWebchatsListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Declared as plain View, so any view class with this id in the layout satisfies the lookup.
   */
  @NonNull
  public final View blockingOverlay;

  /**
   * Only the RecyclerView is bound here; its adapter and layout manager are not set by this class.
   */
  @NonNull
  public final RecyclerView list;

  @NonNull
  public final ProgressBar loadingIndicator;

  @NonNull
  public final LinearLayout noContentStub;

  @NonNull
  public final TextView notFound;

  private ViewWebchatsListBinding(@NonNull RelativeLayout rootView,
      @NonNull View blockingOverlay, @NonNull RecyclerView list,
      @NonNull ProgressBar loadingIndicator, @NonNull LinearLayout noContentStub,
      @NonNull TextView notFound) {
    this.rootView = rootView;
    this.blockingOverlay = blockingOverlay;
    this.list = list;
    this.loadingIndicator = loadingIndicator;
    this.noContentStub = noContentStub;
    this.notFound = notFound;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewWebchatsListBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and false, leaving the root detached and without
    // parent-specific LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewWebchatsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the returned View is the layout root; attaching is done by
    // addView below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.view_webchats_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewWebchatsListBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run as blockingOverlay, list, loading_indicator, no_content_stub, not_found; id is
    // set before each so a break leaves it on the missing view.
    missingId: {
      id = R.id.blockingOverlay;
      // findChildViewById returns null if rootView is not a ViewGroup, so such a root is reported
      // as missing blockingOverlay.
      View blockingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (blockingOverlay == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.loading_indicator;
      ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.no_content_stub;
      LinearLayout noContentStub = ViewBindings.findChildViewById(rootView, id);
      if (noContentStub == null) {
        break missingId;
      }

      id = R.id.not_found;
      TextView notFound = ViewBindings.findChildViewById(rootView, id);
      if (notFound == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a RelativeLayout; otherwise
      // ClassCastException is thrown after all lookups have passed.
      return new ViewWebchatsListBinding((RelativeLayout) rootView, blockingOverlay, list,
          loadingIndicator, noContentStub, notFound);
    }
    // The message ends with the resource's full name, for example id/not_found when that view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
