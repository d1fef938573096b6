/*
 * Binds the views of the fragment_support_ticket_list layout, rooted at a RelativeLayout, to
 * eleven typed final fields. These include the list itself, a loading indicator, stubs for the
 * empty, failed and not-found states, and two OperationButton widgets. inflate inflates the
 * layout, adds it to a parent if asked, and passes the root to bind. bind returns an instance only
 * when every child is found, so callers can use all fields without null checks.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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

import ellevio.ui.elements.OperationButton;

public final class FragmentSupportTicketListBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View blockingOverlay;

  /**
   * Unlike the chat binding's bottomPanel, a LinearLayout read from R.id.bottom_panel, this one is
   * a FrameLayout read from R.id.bottomPanel.
   */
  @NonNull
  public final FrameLayout bottomPanel;

  @NonNull
  public final View bottomPanelShadow;

  /**
   * createNew and retryList are both OperationButton from ellevio.ui.elements; the XML must
   * declare that class under both IDs, or bind's implicit casts throw ClassCastException.
   */
  @NonNull
  public final OperationButton createNew;

  @NonNull
  public final LinearLayout emptyListStub;

  @NonNull
  public final LinearLayout failedListStub;

  @NonNull
  public final TextView failedUnavailableAlert;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final ProgressBar loadingIndicator;

  @NonNull
  public final TextView notFoundStub;

  @NonNull
  public final OperationButton retryList;

  /**
   * Private, so every instance comes from bind, which has already checked each argument for null.
   */
  private FragmentSupportTicketListBinding(@NonNull RelativeLayout rootView,
      @NonNull View blockingOverlay, @NonNull FrameLayout bottomPanel,
      @NonNull View bottomPanelShadow, @NonNull OperationButton createNew,
      @NonNull LinearLayout emptyListStub, @NonNull LinearLayout failedListStub,
      @NonNull TextView failedUnavailableAlert, @NonNull RecyclerView list,
      @NonNull ProgressBar loadingIndicator, @NonNull TextView notFoundStub,
      @NonNull OperationButton retryList) {
    this.rootView = rootView;
    this.blockingOverlay = blockingOverlay;
    this.bottomPanel = bottomPanel;
    this.bottomPanelShadow = bottomPanelShadow;
    this.createNew = createNew;
    this.emptyListStub = emptyListStub;
    this.failedListStub = failedListStub;
    this.failedUnavailableAlert = failedUnavailableAlert;
    this.list = list;
    this.loadingIndicator = loadingIndicator;
    this.notFoundStub = notFoundStub;
    this.retryList = retryList;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSupportTicketListBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, layout_ attributes on the root RelativeLayout are not applied at this
    // point.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSupportTicketListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root, which bind casts to
    // RelativeLayout.
    View root = inflater.inflate(R.layout.fragment_support_ticket_list, parent, false);
    // A true flag needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSupportTicketListBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its ID.
    int id;
    // The labelled block lets each failed lookup skip the constructor call, with id holding the ID
    // that failed.
    missingId: {
      // Lookups follow field-name order, so the earliest missing view in this order is the one
      // reported; e.g. if list and retry_list are both absent, the message names list.
      id = R.id.blocking_overlay;
      View blockingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (blockingOverlay == null) {
        break missingId;
      }

      id = R.id.bottomPanel;
      FrameLayout bottomPanel = ViewBindings.findChildViewById(rootView, id);
      if (bottomPanel == null) {
        break missingId;
      }

      id = R.id.bottomPanelShadow;
      View bottomPanelShadow = ViewBindings.findChildViewById(rootView, id);
      if (bottomPanelShadow == null) {
        break missingId;
      }

      id = R.id.createNew;
      OperationButton createNew = ViewBindings.findChildViewById(rootView, id);
      if (createNew == null) {
        break missingId;
      }

      id = R.id.empty_list_stub;
      LinearLayout emptyListStub = ViewBindings.findChildViewById(rootView, id);
      if (emptyListStub == null) {
        break missingId;
      }

      id = R.id.failed_list_stub;
      LinearLayout failedListStub = ViewBindings.findChildViewById(rootView, id);
      if (failedListStub == null) {
        break missingId;
      }

      id = R.id.failed_unavailable_alert;
      TextView failedUnavailableAlert = ViewBindings.findChildViewById(rootView, id);
      if (failedUnavailableAlert == null) {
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

      id = R.id.not_found_stub;
      TextView notFoundStub = ViewBindings.findChildViewById(rootView, id);
      if (notFoundStub == null) {
        break missingId;
      }

      id = R.id.retry_list;
      OperationButton retryList = ViewBindings.findChildViewById(rootView, id);
      if (retryList == null) {
        break missingId;
      }

      // The cast requires rootView to be the RelativeLayout at the layout's root; any other view
      // type throws ClassCastException.
      return new FragmentSupportTicketListBinding((RelativeLayout) rootView, blockingOverlay,
          bottomPanel, bottomPanelShadow, createNew, emptyListStub, failedListStub,
          failedUnavailableAlert, list, loadingIndicator, notFoundStub, retryList);
    }
    // getResourceName gives the full package:type/entry name of the failed ID for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
