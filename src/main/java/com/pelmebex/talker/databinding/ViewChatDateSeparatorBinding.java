/*
 * Binds the chat date separator layout, a FrameLayout root holding a clickable FrameLayout and a
 * date TextView. inflate builds R.layout.view_chat_date_separator and passes the root to bind,
 * which checks that both children exist before building the binding. The fields are final and
 * fixed at construction.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewChatDateSeparatorBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Looked up by R.id.clickableView, whose id name is written in camel case, unlike date_text.
   */
  @NonNull
  public final FrameLayout clickableView;

  @NonNull
  public final TextView dateText;

  private ViewChatDateSeparatorBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout clickableView, @NonNull TextView dateText) {
    this.rootView = rootView;
    this.clickableView = clickableView;
    this.dateText = dateText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Builds the view with no parent, so it is left unattached.
   */
  @NonNull
  public static ViewChatDateSeparatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent serves only for layout params during inflation; when attachToParent is true,
   * addView needs parent to be non-null.
   */
  @NonNull
  public static ViewChatDateSeparatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_chat_date_separator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException for the first of the two ids it cannot find, and
   * ClassCastException if rootView is not a FrameLayout.
   */
  @NonNull
  public static ViewChatDateSeparatorBinding bind(@NonNull View rootView) {
    // On the first missing child view, breaks out with its id.
    int id;
    // id is set before each lookup: if clickableView is found and dateText is not, id is
    // R.id.date_text after the break.
    missingId: {
      id = R.id.clickableView;
      FrameLayout clickableView = ViewBindings.findChildViewById(rootView, id);
      if (clickableView == null) {
        break missingId;
      }

      id = R.id.date_text;
      TextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      return new ViewChatDateSeparatorBinding((FrameLayout) rootView, clickableView, dateText);
    }
    // Names the missing view by its resource name in the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
