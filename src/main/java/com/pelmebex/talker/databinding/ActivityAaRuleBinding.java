/*
 * Holds typed references to the nineteen views of the activity_aa_rule layout under a LinearLayout
 * root. They are a toolbar, a ScrollView frame, a content layout, a toggle switch, a name icon and
 * text, six row layouts each with a value TextView, and a delete button. inflate builds the layout
 * and passes it to bind, which finds every view by id in a fixed order and throws naming the first
 * one missing. Only when all nineteen are present does it construct the binding.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

/**
 * Binding for activity_aa_rule.
 */
public final class ActivityAaRuleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ScrollView frame;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final SwitchCompat toggle;

  @NonNull
  public final ImageView nameIcon;

  @NonNull
  public final TextView nameValue;

  /**
   * schedule, timeout, message, directions, actions and notifications are each a LinearLayout
   * paired with a TextView field of the same name plus a Value suffix. Both halves of each pair
   * must exist in the layout for bind to succeed.
   */
  @NonNull
  public final LinearLayout schedule;

  @NonNull
  public final TextView scheduleValue;

  @NonNull
  public final LinearLayout timeout;

  @NonNull
  public final TextView timeoutValue;

  @NonNull
  public final LinearLayout message;

  @NonNull
  public final TextView messageValue;

  @NonNull
  public final LinearLayout directions;

  @NonNull
  public final TextView directionsValue;

  @NonNull
  public final LinearLayout actions;

  @NonNull
  public final TextView actionsValue;

  @NonNull
  public final LinearLayout notifications;

  @NonNull
  public final TextView notificationsValue;

  @NonNull
  public final Button delete;

  /**
   * Takes the twenty views in the order bind passes them, root first. Adding a view means changing
   * this signature, the fields and the bind call together.
   */
  private ActivityAaRuleBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar, @NonNull ScrollView frame, @NonNull LinearLayout content, @NonNull SwitchCompat toggle, @NonNull ImageView nameIcon, @NonNull TextView nameValue, @NonNull LinearLayout schedule, @NonNull TextView scheduleValue, @NonNull LinearLayout timeout, @NonNull TextView timeoutValue, @NonNull LinearLayout message, @NonNull TextView messageValue, @NonNull LinearLayout directions, @NonNull TextView directionsValue, @NonNull LinearLayout actions, @NonNull TextView actionsValue, @NonNull LinearLayout notifications, @NonNull TextView notificationsValue, @NonNull Button delete) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.frame = frame;
    this.content = content;
    this.toggle = toggle;
    this.nameIcon = nameIcon;
    this.nameValue = nameValue;
    this.schedule = schedule;
    this.scheduleValue = scheduleValue;
    this.timeout = timeout;
    this.timeoutValue = timeoutValue;
    this.message = message;
    this.messageValue = messageValue;
    this.directions = directions;
    this.directionsValue = directionsValue;
    this.actions = actions;
    this.actionsValue = actionsValue;
    this.notifications = notifications;
    this.notificationsValue = notificationsValue;
    this.delete = delete;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAaRuleBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is neither attached nor given layout params from one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAaRuleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToParent false so that attaching happens through addView below; a caller
    // passing true must provide a non-null parent.
    View root = inflater.inflate(R.layout.activity_aa_rule, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAaRuleBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching. When a lookup fails and breaks out of this
    // block, id therefore names the view that was missing.
    missingId: {
      // The order of these checks decides which id is reported when several views are missing:
      // toolbar is checked first and delete last.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.frame;
      ScrollView frame = ViewBindings.findChildViewById(rootView, id);
      if (frame == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.toggle;
      SwitchCompat toggle = ViewBindings.findChildViewById(rootView, id);
      if (toggle == null) {
        break missingId;
      }

      id = R.id.name_icon;
      ImageView nameIcon = ViewBindings.findChildViewById(rootView, id);
      if (nameIcon == null) {
        break missingId;
      }

      id = R.id.name_value;
      TextView nameValue = ViewBindings.findChildViewById(rootView, id);
      if (nameValue == null) {
        break missingId;
      }

      // Each row container is checked just before its value text, so a layout missing both
      // schedule and schedule_value reports schedule.
      id = R.id.schedule;
      LinearLayout schedule = ViewBindings.findChildViewById(rootView, id);
      if (schedule == null) {
        break missingId;
      }

      id = R.id.schedule_value;
      TextView scheduleValue = ViewBindings.findChildViewById(rootView, id);
      if (scheduleValue == null) {
        break missingId;
      }

      id = R.id.timeout;
      LinearLayout timeout = ViewBindings.findChildViewById(rootView, id);
      if (timeout == null) {
        break missingId;
      }

      id = R.id.timeout_value;
      TextView timeoutValue = ViewBindings.findChildViewById(rootView, id);
      if (timeoutValue == null) {
        break missingId;
      }

      id = R.id.message;
      LinearLayout message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.message_value;
      TextView messageValue = ViewBindings.findChildViewById(rootView, id);
      if (messageValue == null) {
        break missingId;
      }

      id = R.id.directions;
      LinearLayout directions = ViewBindings.findChildViewById(rootView, id);
      if (directions == null) {
        break missingId;
      }

      id = R.id.directions_value;
      TextView directionsValue = ViewBindings.findChildViewById(rootView, id);
      if (directionsValue == null) {
        break missingId;
      }

      id = R.id.actions;
      LinearLayout actions = ViewBindings.findChildViewById(rootView, id);
      if (actions == null) {
        break missingId;
      }

      id = R.id.actions_value;
      TextView actionsValue = ViewBindings.findChildViewById(rootView, id);
      if (actionsValue == null) {
        break missingId;
      }

      id = R.id.notifications;
      LinearLayout notifications = ViewBindings.findChildViewById(rootView, id);
      if (notifications == null) {
        break missingId;
      }

      id = R.id.notifications_value;
      TextView notificationsValue = ViewBindings.findChildViewById(rootView, id);
      if (notificationsValue == null) {
        break missingId;
      }

      // delete is the last lookup. If only it is missing, all eighteen earlier lookups succeed and
      // the error names delete.
      id = R.id.delete;
      Button delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      // The root is cast to LinearLayout. A layout with another root type fails here with
      // ClassCastException instead of the NullPointerException below.
      return new ActivityAaRuleBinding((LinearLayout) rootView, toolbar, frame, content, toggle, nameIcon, nameValue, schedule, scheduleValue, timeout, timeoutValue, message, messageValue, directions, directionsValue, actions, actionsValue, notifications, notificationsValue, delete);
    }
    // Reached only through a break; getResourceName gives the full resource name of the missing id
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
