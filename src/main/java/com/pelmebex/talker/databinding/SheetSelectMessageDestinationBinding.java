/*
 * Wraps the sheet_select_message_destination layout, expecting a LinearLayout root with two
 * TextViews, a separator View and a ListView below it. Both inflate overloads lead to bind, which
 * checks the four children in a fixed order. It throws NullPointerException on the first one
 * absent instead of returning a partly filled binding. Fields are final and set once in the
 * private constructor, so a binding stays tied to the single tree it was built from.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class SheetSelectMessageDestinationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView sendMessageButton;

  @NonNull
  public final View sendMessageSeparator;

  @NonNull
  public final TextView sendSmsHeader;

  @NonNull
  public final ListView sendSmsList;

  private SheetSelectMessageDestinationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView sendMessageButton, @NonNull View sendMessageSeparator,
      @NonNull TextView sendSmsHeader, @NonNull ListView sendSmsList) {
    this.rootView = rootView;
    this.sendMessageButton = sendMessageButton;
    this.sendMessageSeparator = sendMessageSeparator;
    this.sendSmsHeader = sendSmsHeader;
    this.sendSmsList = sendSmsList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetSelectMessageDestinationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetSelectMessageDestinationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when a parent is given. The parent only supplies layout params,
    // and attaching happens below when attachToParent is true, which then needs parent to be
    // non-null.
    View root = inflater.inflate(R.layout.sheet_select_message_destination, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetSelectMessageDestinationBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.sendMessageButton;
      TextView sendMessageButton = ViewBindings.findChildViewById(rootView, id);
      if (sendMessageButton == null) {
        break missingId;
      }

      id = R.id.sendMessageSeparator;
      // Typed as plain View, so a view of any class with this id passes the lookup.
      View sendMessageSeparator = ViewBindings.findChildViewById(rootView, id);
      if (sendMessageSeparator == null) {
        break missingId;
      }

      id = R.id.sendSmsHeader;
      TextView sendSmsHeader = ViewBindings.findChildViewById(rootView, id);
      if (sendSmsHeader == null) {
        break missingId;
      }

      id = R.id.sendSmsList;
      ListView sendSmsList = ViewBindings.findChildViewById(rootView, id);
      if (sendSmsList == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after all four children
      // were found.
      return new SheetSelectMessageDestinationBinding((LinearLayout) rootView, sendMessageButton,
          sendMessageSeparator, sendSmsHeader, sendSmsList);
    }
    // Turns the failing numeric id into its resource name, such as
    // com.pelmebex.talker:id/sendSmsList when the list is the first view absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
