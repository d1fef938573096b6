/*
 * Binds the chat event layout, a FrameLayout root with a single required TextView. inflate builds
 * R.layout.view_chat_event and passes it to bind, which checks for that one child and then
 * constructs the binding.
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

public final class ViewChatEventBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView eventText;

  private ViewChatEventBinding(@NonNull FrameLayout rootView, @NonNull TextView eventText) {
    this.rootView = rootView;
    this.eventText = eventText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, leaving the view unattached.
   */
  @NonNull
  public static ViewChatEventBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches; if attachToParent is true, addView runs afterwards and needs a
   * non-null parent.
   */
  @NonNull
  public static ViewChatEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_chat_event, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * With only one required child, bind checks it directly and needs no labeled block or id
   * variable.
   */
  @NonNull
  public static ViewChatEventBinding bind(@NonNull View rootView) {
    TextView eventText = ViewBindings.findChildViewById(rootView, R.id.event_text);
    if (eventText == null) {
      String missingId =
          rootView.getResources().getResourceName(R.id.event_text);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast throws ClassCastException if the root is not a FrameLayout.
    return new ViewChatEventBinding((FrameLayout) rootView, eventText);
  }
}
