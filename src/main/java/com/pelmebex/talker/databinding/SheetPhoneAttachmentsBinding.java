/*
 * Wraps the sheet_phone_attachments layout in typed fields: the root LinearLayout, exposed a
 * second time as attachments, two LinearLayout buttons and a GridLayout. Both inflate overloads
 * create the view tree and pass its root to bind. bind can also be called on a tree inflated
 * elsewhere. bind resolves every required child before building the object, so a returned binding
 * has each looked-up field non-null.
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

public final class SheetPhoneAttachmentsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView. bind casts the root for it instead of searching, since
   * findChildViewById looks only below the root.
   */
  @NonNull
  public final LinearLayout attachments;

  @NonNull
  public final LinearLayout buttonFax;

  @NonNull
  public final LinearLayout buttonSms;

  @NonNull
  public final GridLayout grid;

  private SheetPhoneAttachmentsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout attachments, @NonNull LinearLayout buttonFax,
      @NonNull LinearLayout buttonSms, @NonNull GridLayout grid) {
    this.rootView = rootView;
    this.attachments = attachments;
    this.buttonFax = buttonFax;
    this.buttonSms = buttonSms;
    this.grid = grid;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetPhoneAttachmentsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetPhoneAttachmentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed only so its layout params apply, and attaching is left to the next step.
    // attachToParent true needs a non-null parent, because addView is then called on it.
    View root = inflater.inflate(R.layout.sheet_phone_attachments, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetPhoneAttachmentsBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it naming the first missing view; with
    // button_sms and grid both absent, the message names button_sms.
    missingId: {
      LinearLayout attachments = (LinearLayout) rootView;

      id = R.id.button_fax;
      LinearLayout buttonFax = ViewBindings.findChildViewById(rootView, id);
      if (buttonFax == null) {
        break missingId;
      }

      id = R.id.button_sms;
      LinearLayout buttonSms = ViewBindings.findChildViewById(rootView, id);
      if (buttonSms == null) {
        break missingId;
      }

      id = R.id.grid;
      GridLayout grid = ViewBindings.findChildViewById(rootView, id);
      if (grid == null) {
        break missingId;
      }

      return new SheetPhoneAttachmentsBinding((LinearLayout) rootView, attachments, buttonFax,
          buttonSms, grid);
    }
    // Gives a name such as "com.pelmebex.talker:id/button_fax" for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
