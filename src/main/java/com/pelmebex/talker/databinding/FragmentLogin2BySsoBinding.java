/*
 * Wraps the inflated SSO login layout so callers reach its frame container, list, loading
 * indicator, loading text and web view through typed fields instead of repeated id lookups. Both
 * inflate overloads load the layout and pass the root to bind, which resolves each child once and
 * throws naming the first absent id. bind also works on a view inflated elsewhere.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.CircularProgressButton;

public final class FragmentLogin2BySsoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final ListView list;

  @NonNull
  public final CircularProgressButton loadingIndicator;

  @NonNull
  public final TextView loadingInfo;

  @NonNull
  public final WebView webView;

  private FragmentLogin2BySsoBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout container, @NonNull ListView list,
      @NonNull CircularProgressButton loadingIndicator, @NonNull TextView loadingInfo,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.container = container;
    this.list = list;
    this.loadingIndicator = loadingIndicator;
    this.loadingInfo = loadingInfo;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogin2BySsoBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLogin2BySsoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching layout params; attaching
    // happens below, so a true attachToParent with a null parent throws from addView.
    View root = inflater.inflate(R.layout.fragment_login2_by_sso, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLogin2BySsoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run in field order, so if both list and webView are absent the exception names list.
    missingId: {
      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.loadingIndicator;
      CircularProgressButton loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.loadingInfo;
      TextView loadingInfo = ViewBindings.findChildViewById(rootView, id);
      if (loadingInfo == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a FrameLayout, even after every
      // child was found.
      return new FragmentLogin2BySsoBinding((FrameLayout) rootView, container, list,
          loadingIndicator, loadingInfo, webView);
    }
    // Turns the numeric id into its resource name so the message says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
