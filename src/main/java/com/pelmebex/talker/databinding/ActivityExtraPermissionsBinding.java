/*
 * Binds the activity_extra_permissions layout, rooted in a ScrollView, to a holder of buttons,
 * hint texts and titles for several permission topics. The inflate overloads build the layout and
 * hand its root to bind. bind looks up every child by id in a fixed order and builds the holder
 * only if all are present; otherwise it throws with the resource name of the first one it missed.
 * The holder keeps no state beyond its final view references, so a new one is needed whenever the
 * layout is inflated again.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.AutoLinksTextView;
import ellevio.ui.elements.MaterialButton;

/**
 * Five buttons pair with five AutoLinksTextView hints by topic name, but only the autostart,
 * background and battery topics have a bound title view.
 */
public final class ActivityExtraPermissionsBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the view bind searched, cast to ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnAutostart;

  @NonNull
  public final MaterialButton btnBackground;

  @NonNull
  public final MaterialButton btnBattery;

  @NonNull
  public final MaterialButton btnNotifications;

  @NonNull
  public final MaterialButton btnOther;

  /**
   * Held as a plain TextView, unlike the MaterialButton fields above.
   */
  @NonNull
  public final TextView close;

  @NonNull
  public final FrameLayout frame;

  @NonNull
  public final AutoLinksTextView hintAutostart;

  @NonNull
  public final AutoLinksTextView hintBackground;

  @NonNull
  public final AutoLinksTextView hintBattery;

  @NonNull
  public final AutoLinksTextView hintNotifications;

  @NonNull
  public final AutoLinksTextView hintOther;

  @NonNull
  public final TextView titleAutostart;

  @NonNull
  public final TextView titleBackground;

  @NonNull
  public final TextView titleBattery;

  /**
   * Private; only bind calls it, after every argument has been found, so no field can be null.
   */
  private ActivityExtraPermissionsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnAutostart, @NonNull MaterialButton btnBackground,
      @NonNull MaterialButton btnBattery, @NonNull MaterialButton btnNotifications,
      @NonNull MaterialButton btnOther, @NonNull TextView close, @NonNull FrameLayout frame,
      @NonNull AutoLinksTextView hintAutostart, @NonNull AutoLinksTextView hintBackground,
      @NonNull AutoLinksTextView hintBattery, @NonNull AutoLinksTextView hintNotifications,
      @NonNull AutoLinksTextView hintOther, @NonNull TextView titleAutostart,
      @NonNull TextView titleBackground, @NonNull TextView titleBattery) {
    this.rootView = rootView;
    this.btnAutostart = btnAutostart;
    this.btnBackground = btnBackground;
    this.btnBattery = btnBattery;
    this.btnNotifications = btnNotifications;
    this.btnOther = btnOther;
    this.close = close;
    this.frame = frame;
    this.hintAutostart = hintAutostart;
    this.hintBackground = hintBackground;
    this.hintBattery = hintBattery;
    this.hintNotifications = hintNotifications;
    this.hintOther = hintOther;
    this.titleAutostart = titleAutostart;
    this.titleBackground = titleBackground;
    this.titleBattery = titleBattery;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityExtraPermissionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityExtraPermissionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent but attach false lets the inflater build matching layout params while
    // returning the ScrollView root itself, which bind needs; true would make it return parent.
    View root = inflater.inflate(R.layout.activity_extra_permissions, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, because addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExtraPermissionsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // Each failed lookup breaks to the code after this block with id still set to that lookup's
    // id; the return inside is reached only when all checks pass.
    missingId: {
      id = R.id.btnAutostart;
      MaterialButton btnAutostart = ViewBindings.findChildViewById(rootView, id);
      if (btnAutostart == null) {
        break missingId;
      }

      id = R.id.btnBackground;
      MaterialButton btnBackground = ViewBindings.findChildViewById(rootView, id);
      if (btnBackground == null) {
        break missingId;
      }

      id = R.id.btnBattery;
      MaterialButton btnBattery = ViewBindings.findChildViewById(rootView, id);
      if (btnBattery == null) {
        break missingId;
      }

      id = R.id.btnNotifications;
      MaterialButton btnNotifications = ViewBindings.findChildViewById(rootView, id);
      if (btnNotifications == null) {
        break missingId;
      }

      id = R.id.btnOther;
      MaterialButton btnOther = ViewBindings.findChildViewById(rootView, id);
      if (btnOther == null) {
        break missingId;
      }

      id = R.id.close;
      TextView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.frame;
      FrameLayout frame = ViewBindings.findChildViewById(rootView, id);
      if (frame == null) {
        break missingId;
      }

      // The hint views use the AutoLinksTextView type from ellevio.ui.elements, so the view with
      // this id must be of that class or the typed assignment throws ClassCastException at
      // runtime.
      id = R.id.hintAutostart;
      AutoLinksTextView hintAutostart = ViewBindings.findChildViewById(rootView, id);
      if (hintAutostart == null) {
        break missingId;
      }

      id = R.id.hintBackground;
      AutoLinksTextView hintBackground = ViewBindings.findChildViewById(rootView, id);
      if (hintBackground == null) {
        break missingId;
      }

      id = R.id.hintBattery;
      AutoLinksTextView hintBattery = ViewBindings.findChildViewById(rootView, id);
      if (hintBattery == null) {
        break missingId;
      }

      id = R.id.hintNotifications;
      AutoLinksTextView hintNotifications = ViewBindings.findChildViewById(rootView, id);
      if (hintNotifications == null) {
        break missingId;
      }

      id = R.id.hintOther;
      AutoLinksTextView hintOther = ViewBindings.findChildViewById(rootView, id);
      if (hintOther == null) {
        break missingId;
      }

      id = R.id.titleAutostart;
      TextView titleAutostart = ViewBindings.findChildViewById(rootView, id);
      if (titleAutostart == null) {
        break missingId;
      }

      id = R.id.titleBackground;
      TextView titleBackground = ViewBindings.findChildViewById(rootView, id);
      if (titleBackground == null) {
        break missingId;
      }

      id = R.id.titleBattery;
      TextView titleBattery = ViewBindings.findChildViewById(rootView, id);
      if (titleBattery == null) {
        break missingId;
      }

      // A root that is not a ScrollView fails this cast with ClassCastException instead of the
      // missing-view message.
      return new ActivityExtraPermissionsBinding((ScrollView) rootView, btnAutostart, btnBackground,
          btnBattery, btnNotifications, btnOther, close, frame, hintAutostart, hintBackground,
          hintBattery, hintNotifications, hintOther, titleAutostart, titleBackground, titleBattery);
    }
    // Example: with btnAutostart through close present but frame absent, id holds R.id.frame. The
    // exception text is then the fixed prefix followed by the full resource name ending in
    // id/frame.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
