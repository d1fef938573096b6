/*
 * Binds fragment_dialpad, a LinearLayout root containing a RecyclerView of contacts, a
 * TouchScrollBar, an EditText for the number, three ImageView buttons and a GridView keypad. The
 * two inflate overloads build the tree and hand the root to bind. bind resolves the seven children
 * in declaration order and fails on the first absent one. The fields are final and set once in the
 * private constructor, so they always refer to the views found at bind time.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gardeza.materialscrollbar.TouchScrollBar;
import com.pelmebex.talker.R;

/**
 * Binding for fragment_dialpad.
 */
public final class FragmentDialpadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView contactList;

  @NonNull
  public final TouchScrollBar scrollBar;

  @NonNull
  public final EditText numberInput;

  @NonNull
  public final ImageView clearButton;

  @NonNull
  public final ImageView addContactButton;

  @NonNull
  public final ImageView callQualityButton;

  @NonNull
  public final GridView numpadView;

  private FragmentDialpadBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView contactList, @NonNull TouchScrollBar scrollBar, @NonNull EditText numberInput, @NonNull ImageView clearButton, @NonNull ImageView addContactButton, @NonNull ImageView callQualityButton, @NonNull GridView numpadView) {
    this.rootView = rootView;
    this.contactList = contactList;
    this.scrollBar = scrollBar;
    this.numberInput = numberInput;
    this.clearButton = clearButton;
    this.addContactButton = addContactButton;
    this.callQualityButton = callQualityButton;
    this.numpadView = numpadView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDialpadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDialpadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only lends layout params here; the manual addView below needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_dialpad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDialpadBinding bind(@NonNull View rootView) {
    // id is reassigned before each lookup, so after a break it still holds the id that returned
    // null.
    int id;
    missingId: {
      id = R.id.contact_list;
      RecyclerView contactList = ViewBindings.findChildViewById(rootView, id);
      if (contactList == null) {
        break missingId;
      }

      id = R.id.scrollBar;
      // The generic lookup casts to the declared type. A view with this id but of another class
      // therefore throws ClassCastException at this assignment rather than breaking out.
      TouchScrollBar scrollBar = ViewBindings.findChildViewById(rootView, id);
      if (scrollBar == null) {
        break missingId;
      }

      id = R.id.number_input;
      EditText numberInput = ViewBindings.findChildViewById(rootView, id);
      if (numberInput == null) {
        break missingId;
      }

      id = R.id.clearButton;
      ImageView clearButton = ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      id = R.id.add_contact_button;
      ImageView addContactButton = ViewBindings.findChildViewById(rootView, id);
      if (addContactButton == null) {
        break missingId;
      }

      id = R.id.call_quality_button;
      ImageView callQualityButton = ViewBindings.findChildViewById(rootView, id);
      if (callQualityButton == null) {
        break missingId;
      }

      id = R.id.numpadView;
      GridView numpadView = ViewBindings.findChildViewById(rootView, id);
      if (numpadView == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed; the cast requires a LinearLayout root.
      return new FragmentDialpadBinding((LinearLayout) rootView, contactList, scrollBar, numberInput, clearButton, addContactButton, callQualityButton, numpadView);
    }
    // Example: with contact_list, scrollBar and number_input present but clearButton absent, id is
    // R.id.clearButton and the message names clearButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
