/*
 * Binds the view_contact_edit_about layout: a LinearLayout root with four AppCompatEditText inputs
 * and one TextView. Both inflate overloads pass the inflated root to bind. bind resolves five ids
 * in alphabetical order and throws at the first one that is missing, or else constructs the
 * binding with all five views. The resource ids use underscore names, while the fields use camel
 * case.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewContactEditAboutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatEditText contactCompany;

  @NonNull
  public final AppCompatEditText contactName;

  @NonNull
  public final AppCompatEditText contactPosition;

  /**
   * Unlike the other four fields, this one is a TextView rather than an AppCompatEditText.
   */
  @NonNull
  public final TextView contactType;

  @NonNull
  public final AppCompatEditText contactWebsite;

  private ViewContactEditAboutBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatEditText contactCompany, @NonNull AppCompatEditText contactName,
      @NonNull AppCompatEditText contactPosition, @NonNull TextView contactType,
      @NonNull AppCompatEditText contactWebsite) {
    this.rootView = rootView;
    this.contactCompany = contactCompany;
    this.contactName = contactName;
    this.contactPosition = contactPosition;
    this.contactType = contactType;
    this.contactWebsite = contactWebsite;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewContactEditAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewContactEditAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced to false so that the layout root comes back for binding; the parent
    // contributes only LayoutParams. A true attachToParent makes addView run on parent, so parent
    // must then be non-null.
    View root = inflater.inflate(R.layout.view_contact_edit_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewContactEditAboutBinding bind(@NonNull View rootView) {
    // Each step records the id being looked up, so a missing view can be named in the exception.
    int id;
    missingId: {
      // Each lookup uses the underscore id, for example R.id.contact_company for the
      // contactCompany field, so renaming a field does not change which view is found.
      id = R.id.contact_company;
      // The lookup is generic, so a view under this id that is not an AppCompatEditText throws
      // ClassCastException at the assignment rather than reaching the missing-id path.
      AppCompatEditText contactCompany = ViewBindings.findChildViewById(rootView, id);
      if (contactCompany == null) {
        break missingId;
      }

      id = R.id.contact_name;
      AppCompatEditText contactName = ViewBindings.findChildViewById(rootView, id);
      if (contactName == null) {
        break missingId;
      }

      id = R.id.contact_position;
      AppCompatEditText contactPosition = ViewBindings.findChildViewById(rootView, id);
      if (contactPosition == null) {
        break missingId;
      }

      id = R.id.contact_type;
      TextView contactType = ViewBindings.findChildViewById(rootView, id);
      if (contactType == null) {
        break missingId;
      }

      id = R.id.contact_website;
      AppCompatEditText contactWebsite = ViewBindings.findChildViewById(rootView, id);
      if (contactWebsite == null) {
        break missingId;
      }

      // The layout root must be a LinearLayout, or this cast throws ClassCastException.
      return new ViewContactEditAboutBinding((LinearLayout) rootView, contactCompany, contactName,
          contactPosition, contactType, contactWebsite);
    }
    // Because lookups stop at the first null, if contact_position and contact_website are both
    // absent, the message ends with id/contact_position.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
