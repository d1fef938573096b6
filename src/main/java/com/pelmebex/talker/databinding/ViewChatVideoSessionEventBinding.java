/*
 * Binds the view tree of a video session event layout, whose root is a FrameLayout, to final
 * fields pointing at five of its child views. Both inflate methods end in bind, which can also
 * take a root inflated elsewhere. bind looks up every child in a fixed order and throws on the
 * first one absent, so a returned binding never has a null field.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewChatVideoSessionEventBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView action;

  @NonNull
  public final RelativeLayout eventVideoCall;

  @NonNull
  public final TextView timestamp;

  @NonNull
  public final TextView title;

  @NonNull
  public final ImageView videoIcon;

  /**
   * Private and without checks; only bind calls it, after all five lookups succeeded.
   */
  private ViewChatVideoSessionEventBinding(@NonNull FrameLayout rootView,
      @NonNull TextView action, @NonNull RelativeLayout eventVideoCall,
      @NonNull TextView timestamp, @NonNull TextView title, @NonNull ImageView videoIcon) {
    this.rootView = rootView;
    this.action = action;
    this.eventVideoCall = eventVideoCall;
    this.timestamp = timestamp;
    this.title = title;
    this.videoIcon = videoIcon;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatVideoSessionEventBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the caller must add the returned root to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatVideoSessionEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here, since attaching is always false in this call;
    // adding happens in the branch below.
    View root = inflater.inflate(R.layout.view_chat_video_session_event, parent, false);
    // Passing true with a null parent throws a NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatVideoSessionEventBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so the error path names the first missing view, for example
    // R.id.timestamp when action and eventVideoCall were found but timestamp was not.
    int id;
    missingId: {
      id = R.id.action;
      TextView action = ViewBindings.findChildViewById(rootView, id);
      if (action == null) {
        break missingId;
      }

      id = R.id.eventVideoCall;
      RelativeLayout eventVideoCall = ViewBindings.findChildViewById(rootView, id);
      if (eventVideoCall == null) {
        break missingId;
      }

      id = R.id.timestamp;
      TextView timestamp = ViewBindings.findChildViewById(rootView, id);
      if (timestamp == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.videoIcon;
      ImageView videoIcon = ViewBindings.findChildViewById(rootView, id);
      if (videoIcon == null) {
        break missingId;
      }

      // The cast runs only after all five children were found, and it throws ClassCastException if
      // the root is not a FrameLayout.
      return new ViewChatVideoSessionEventBinding((FrameLayout) rootView, action, eventVideoCall,
          timestamp, title, videoIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix followed by the full resource name of the absent view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
