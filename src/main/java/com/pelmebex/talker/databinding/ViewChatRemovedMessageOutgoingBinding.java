/*
 * Binds a removed outgoing message row with the same shape as the incoming one: a FrameLayout root
 * holding one event_text TextView, bound right after inflation. It uses its own layout resource
 * but requires the same single child ID.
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

public final class ViewChatRemovedMessageOutgoingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView eventText;

  private ViewChatRemovedMessageOutgoingBinding(@NonNull FrameLayout rootView,
      @NonNull TextView eventText) {
    this.rootView = rootView;
    this.eventText = eventText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatRemovedMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the row stays detached and the root's layout attributes are not resolved
    // against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatRemovedMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the inflated root, not parent, is returned for bind; the
    // optional addView below attaches it.
    View root = inflater.inflate(R.layout.view_chat_removed_message_outgoing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatRemovedMessageOutgoingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // event_text is the only required child. If it is absent, the exception names it through
      // getResourceName.
      id = R.id.event_text;
      TextView eventText = ViewBindings.findChildViewById(rootView, id);
      if (eventText == null) {
        break missingId;
      }

      // The FrameLayout cast is checked at runtime here, after the child lookup has succeeded.
      return new ViewChatRemovedMessageOutgoingBinding((FrameLayout) rootView, eventText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
