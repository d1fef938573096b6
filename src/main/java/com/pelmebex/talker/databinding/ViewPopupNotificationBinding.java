/*
 * Binds a popup notification with a title, a body text and two text views used as negative and
 * positive buttons, all under a LinearLayout root. inflate creates the popup, optionally adds it
 * to a parent, and passes it to bind. bind requires all four children. It reports the first id it
 * cannot find by throwing a NullPointerException with that resource's name, so renaming any of
 * these ids in the layout breaks binding at runtime.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewPopupNotificationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The negative button is a TextView, not a Button, so the layout element with this id only needs
   * to be a TextView or a subclass.
   */
  @NonNull
  public final TextView notificationNegativeButton;

  @NonNull
  public final TextView notificationPositiveButton;

  @NonNull
  public final TextView notificationText;

  @NonNull
  public final TextView notificationTitle;

  private ViewPopupNotificationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView notificationNegativeButton, @NonNull TextView notificationPositiveButton,
      @NonNull TextView notificationText, @NonNull TextView notificationTitle) {
    this.rootView = rootView;
    this.notificationNegativeButton = notificationNegativeButton;
    this.notificationPositiveButton = notificationPositiveButton;
    this.notificationText = notificationText;
    this.notificationTitle = notificationTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPopupNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the popup is built detached with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPopupNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the popup here; a non-null parent only contributes layout
    // params.
    View root = inflater.inflate(R.layout.view_popup_notification, parent, false);
    // This branch dereferences parent, so attachToParent true requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPopupNotificationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups go negative button, positive button, text, title, and id is updated before each. If
    // both buttons are found but notification_text is missing, the exception names
    // R.id.notification_text and the title is not checked.
    missingId: {
      id = R.id.notification_negative_button;
      TextView notificationNegativeButton = ViewBindings.findChildViewById(rootView, id);
      if (notificationNegativeButton == null) {
        break missingId;
      }

      id = R.id.notification_positive_button;
      TextView notificationPositiveButton = ViewBindings.findChildViewById(rootView, id);
      if (notificationPositiveButton == null) {
        break missingId;
      }

      id = R.id.notification_text;
      TextView notificationText = ViewBindings.findChildViewById(rootView, id);
      if (notificationText == null) {
        break missingId;
      }

      id = R.id.notification_title;
      TextView notificationTitle = ViewBindings.findChildViewById(rootView, id);
      if (notificationTitle == null) {
        break missingId;
      }

      // A root that is not a LinearLayout makes this cast throw ClassCastException.
      return new ViewPopupNotificationBinding((LinearLayout) rootView, notificationNegativeButton,
          notificationPositiveButton, notificationText, notificationTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
