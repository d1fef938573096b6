/*
 * Wraps the activity_select_contact_list_sources layout, with a ScrollView root and three child
 * views, in an object. inflate creates the view tree and passes it to bind. bind looks up
 * commentInput, description and sendButton in that order and builds the binding only when all
 * three exist. Otherwise it throws a NullPointerException naming the first missing id.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.MaterialButton;

public final class ActivitySelectContactListSourcesBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText commentInput;

  @NonNull
  public final TextView description;

  /**
   * Typed as the ellevio.ui.elements MaterialButton, so the view under sendButton must be that
   * class.
   */
  @NonNull
  public final MaterialButton sendButton;

  /**
   * Private, so bind, which checks all three views for null first, is the only caller.
   */
  private ActivitySelectContactListSourcesBinding(@NonNull ScrollView rootView,
      @NonNull EditText commentInput, @NonNull TextView description,
      @NonNull MaterialButton sendButton) {
    this.rootView = rootView;
    this.commentInput = commentInput;
    this.description = description;
    this.sendButton = sendButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySelectContactListSourcesBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching; the detached root is returned for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySelectContactListSourcesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout parameters for the root while attachToRoot stays false; attaching is
    // done separately below.
    View root = inflater.inflate(R.layout.activity_select_contact_list_sources, parent, false);
    // A true flag with a null parent makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySelectContactListSourcesBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in id.
    int id;
    missingId: {
      // If commentInput and sendButton are both missing, the error names commentInput, since it is
      // looked up first.
      id = R.id.commentInput;
      EditText commentInput = ViewBindings.findChildViewById(rootView, id);
      if (commentInput == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.sendButton;
      MaterialButton sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      // Casting to ScrollView means the layout root must be a ScrollView, or a ClassCastException
      // is thrown.
      return new ActivitySelectContactListSourcesBinding((ScrollView) rootView, commentInput,
          description, sendButton);
    }
    // id holds the failed lookup when the block is left by break; its resource name goes into the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
