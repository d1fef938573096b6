/*
 * Binds the activity_chat_notification_settings layout, which holds a toolbar and two SwitchOption
 * rows: one for notifications and one for mentions and replies. The inflate overloads build the
 * tree and delegate to bind. bind finds the three children, fails fast on the first absent one,
 * and returns a binding whose getRoot is the LinearLayout root.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.dsl.SwitchOption;

/**
 * Binding for activity_chat_notification_settings.
 */
public final class ActivityChatNotificationSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final SwitchOption notifications;

  @NonNull
  public final SwitchOption mentionsAndReplies;

  private ActivityChatNotificationSettingsBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar, @NonNull SwitchOption notifications, @NonNull SwitchOption mentionsAndReplies) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.notifications = notifications;
    this.mentionsAndReplies = mentionsAndReplies;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatNotificationSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false). The root is not attached, and with no parent its own
    // layout_ attributes have nothing to resolve against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatNotificationSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_chat_notification_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatNotificationSettingsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.notifications;
      SwitchOption notifications = ViewBindings.findChildViewById(rootView, id);
      if (notifications == null) {
        break missingId;
      }

      id = R.id.mentions_and_replies;
      SwitchOption mentionsAndReplies = ViewBindings.findChildViewById(rootView, id);
      if (mentionsAndReplies == null) {
        break missingId;
      }

      return new ActivityChatNotificationSettingsBinding((LinearLayout) rootView, toolbar, notifications, mentionsAndReplies);
    }
    // The two SwitchOption lookups use distinct IDs, so the message shows which row is absent. The
    // exception is a NullPointerException that carries that resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
