/*
 * Binds the chat media screen's root RelativeLayout to an overlay view, a tab strip and a view
 * pager. bind looks up the three children in order and builds the instance only if all exist,
 * otherwise throwing a NullPointerException that names the first missing ID.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelmebex.talker.R;

public final class FragmentChatMediaBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View blockingOverlay;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final ViewPager viewPager;

  private FragmentChatMediaBinding(@NonNull RelativeLayout rootView,
      @NonNull View blockingOverlay, @NonNull TabLayout tabs, @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.blockingOverlay = blockingOverlay;
    this.tabs = tabs;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChatMediaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChatMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, supplies layout params, while false keeps the returned view the
    // layout root; attaching happens on the next lines.
    View root = inflater.inflate(R.layout.fragment_chat_media, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChatMediaBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // This is R.id.blockingOverlay, a different ID from the R.id.blocking_overlay other bindings
      // use, so the layout must declare this exact name.
      id = R.id.blockingOverlay;
      View blockingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (blockingOverlay == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // Requires a RelativeLayout root, else ClassCastException.
      return new FragmentChatMediaBinding((RelativeLayout) rootView, blockingOverlay, tabs,
          viewPager);
    }
    // id still holds the failed lookup's ID here; it is resolved to its package:type/name text for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
