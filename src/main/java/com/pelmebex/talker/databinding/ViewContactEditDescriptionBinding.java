/*
 * Binds the view_contact_edit_description layout: a LinearLayout root with an AppCompatEditText
 * for the birthday, an ImageView next to it, and an AppCompatEditText for a comment. The inflate
 * overloads inflate the layout and bind its root. bind resolves the three ids in alphabetical
 * order and either constructs the binding through the private constructor or throws, naming the
 * first missing id.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewContactEditDescriptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatEditText contactBirthday;

  @NonNull
  public final ImageView contactBirthdayDelete;

  @NonNull
  public final AppCompatEditText contactComment;

  private ViewContactEditDescriptionBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatEditText contactBirthday, @NonNull ImageView contactBirthdayDelete,
      @NonNull AppCompatEditText contactComment) {
    this.rootView = rootView;
    this.contactBirthday = contactBirthday;
    this.contactBirthdayDelete = contactBirthdayDelete;
    this.contactComment = contactComment;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewContactEditDescriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewContactEditDescriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only for LayoutParams and returns the layout root, because
    // attach is false. addView attaches it separately and requires a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.view_contact_edit_description, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewContactEditDescriptionBinding bind(@NonNull View rootView) {
    // Each step records the id being looked up, so a missing view can be named in the exception.
    int id;
    // contact_birthday sorts before contact_birthday_delete, so the edit field is checked before
    // its companion image.
    missingId: {
      id = R.id.contact_birthday;
      AppCompatEditText contactBirthday = ViewBindings.findChildViewById(rootView, id);
      if (contactBirthday == null) {
        break missingId;
      }

      id = R.id.contact_birthday_delete;
      ImageView contactBirthdayDelete = ViewBindings.findChildViewById(rootView, id);
      if (contactBirthdayDelete == null) {
        break missingId;
      }

      id = R.id.contact_comment;
      AppCompatEditText contactComment = ViewBindings.findChildViewById(rootView, id);
      if (contactComment == null) {
        break missingId;
      }

      // The root has to be a LinearLayout for this cast to succeed.
      return new ViewContactEditDescriptionBinding((LinearLayout) rootView, contactBirthday,
          contactBirthdayDelete, contactComment);
    }
    // For example, with contact_birthday present but contact_birthday_delete and contact_comment
    // absent, the break happens at the second lookup, and the message ends with
    // id/contact_birthday_delete.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
