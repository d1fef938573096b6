/*
 * Wraps the sheet_attachments layout, a LinearLayout root that holds a GridLayout and ten
 * LinearLayout buttons: camera, contact, fax, file, gallery, location, poll, report, sms and
 * video. The inflate methods inflate the layout and pass its root to bind. bind casts the root,
 * which is also exposed as attachments, then looks up the ten buttons and the grid in a fixed
 * order. The first absent view ends the lookups with a NullPointerException naming it. Otherwise
 * all eleven children and the root go to the private constructor.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class SheetAttachmentsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Refers to the same LinearLayout as getRoot().
   */
  @NonNull
  public final LinearLayout attachments;

  @NonNull
  public final LinearLayout buttonCamera;

  @NonNull
  public final LinearLayout buttonContact;

  @NonNull
  public final LinearLayout buttonFax;

  @NonNull
  public final LinearLayout buttonFile;

  @NonNull
  public final LinearLayout buttonGallery;

  @NonNull
  public final LinearLayout buttonLocation;

  @NonNull
  public final LinearLayout buttonPoll;

  @NonNull
  public final LinearLayout buttonReport;

  @NonNull
  public final LinearLayout buttonSms;

  @NonNull
  public final LinearLayout buttonVideo;

  /**
   * The grid is looked up last, after all ten buttons.
   */
  @NonNull
  public final GridLayout grid;

  /**
   * The order of the parameters matters, because every argument is a LinearLayout except grid, so
   * a swapped argument would still compile.
   */
  private SheetAttachmentsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout attachments, @NonNull LinearLayout buttonCamera,
      @NonNull LinearLayout buttonContact, @NonNull LinearLayout buttonFax,
      @NonNull LinearLayout buttonFile, @NonNull LinearLayout buttonGallery,
      @NonNull LinearLayout buttonLocation, @NonNull LinearLayout buttonPoll,
      @NonNull LinearLayout buttonReport, @NonNull LinearLayout buttonSms,
      @NonNull LinearLayout buttonVideo, @NonNull GridLayout grid) {
    this.rootView = rootView;
    this.attachments = attachments;
    this.buttonCamera = buttonCamera;
    this.buttonContact = buttonContact;
    this.buttonFax = buttonFax;
    this.buttonFile = buttonFile;
    this.buttonGallery = buttonGallery;
    this.buttonLocation = buttonLocation;
    this.buttonPoll = buttonPoll;
    this.buttonReport = buttonReport;
    this.buttonSms = buttonSms;
    this.buttonVideo = buttonVideo;
    this.grid = grid;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetAttachmentsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetAttachmentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated detached so bind receives the layout root; a requested attach is done with
    // addView and requires a non-null parent.
    View root = inflater.inflate(R.layout.sheet_attachments, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetAttachmentsBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so a break leaves it naming the missing view.
    int id;
    missingId: {
      // The root is cast to LinearLayout and used as attachments; a root of another type throws
      // ClassCastException before any child is checked.
      LinearLayout attachments = (LinearLayout) rootView;

      // The buttons are checked in a fixed order, camera through video, followed by grid; the
      // first null one ends the search.
      id = R.id.button_camera;
      LinearLayout buttonCamera = ViewBindings.findChildViewById(rootView, id);
      if (buttonCamera == null) {
        break missingId;
      }

      id = R.id.button_contact;
      LinearLayout buttonContact = ViewBindings.findChildViewById(rootView, id);
      if (buttonContact == null) {
        break missingId;
      }

      id = R.id.button_fax;
      LinearLayout buttonFax = ViewBindings.findChildViewById(rootView, id);
      if (buttonFax == null) {
        break missingId;
      }

      id = R.id.button_file;
      LinearLayout buttonFile = ViewBindings.findChildViewById(rootView, id);
      if (buttonFile == null) {
        break missingId;
      }

      id = R.id.button_gallery;
      LinearLayout buttonGallery = ViewBindings.findChildViewById(rootView, id);
      if (buttonGallery == null) {
        break missingId;
      }

      id = R.id.button_location;
      LinearLayout buttonLocation = ViewBindings.findChildViewById(rootView, id);
      if (buttonLocation == null) {
        break missingId;
      }

      id = R.id.button_poll;
      LinearLayout buttonPoll = ViewBindings.findChildViewById(rootView, id);
      if (buttonPoll == null) {
        break missingId;
      }

      id = R.id.button_report;
      LinearLayout buttonReport = ViewBindings.findChildViewById(rootView, id);
      if (buttonReport == null) {
        break missingId;
      }

      id = R.id.button_sms;
      LinearLayout buttonSms = ViewBindings.findChildViewById(rootView, id);
      if (buttonSms == null) {
        break missingId;
      }

      id = R.id.button_video;
      LinearLayout buttonVideo = ViewBindings.findChildViewById(rootView, id);
      if (buttonVideo == null) {
        break missingId;
      }

      // Example: if all ten buttons are found but grid is absent, id holds R.id.grid when the
      // block exits.
      id = R.id.grid;
      GridLayout grid = ViewBindings.findChildViewById(rootView, id);
      if (grid == null) {
        break missingId;
      }

      // Reached only when all eleven lookups are non-null; rootView appears twice, as the root and
      // as attachments.
      return new SheetAttachmentsBinding((LinearLayout) rootView, attachments, buttonCamera,
          buttonContact, buttonFax, buttonFile, buttonGallery, buttonLocation, buttonPoll,
          buttonReport, buttonSms, buttonVideo, grid);
    }
    // Because each break skips the later lookups, a layout missing several views reports only the
    // first in lookup order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
