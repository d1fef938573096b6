/*
 * Wraps the anonymous-join dialog layout, rooted at a FrameLayout, with typed references to its
 * error text, join button, two text inputs and an image view. inflate passes the inflated root to
 * bind. bind requires all five children and throws naming the first missing one, so a binding it
 * returns never holds a null field.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.OperationButton;

public final class ConferencesAnonymousJoinDialogBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView error;

  @NonNull
  public final OperationButton join;

  @NonNull
  public final EditText link;

  @NonNull
  public final EditText nick;

  @NonNull
  public final ImageView paste;

  private ConferencesAnonymousJoinDialogBinding(@NonNull FrameLayout rootView,
      @NonNull TextView error, @NonNull OperationButton join, @NonNull EditText link,
      @NonNull EditText nick, @NonNull ImageView paste) {
    this.rootView = rootView;
    this.error = error;
    this.join = join;
    this.link = link;
    this.nick = nick;
    this.paste = paste;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConferencesAnonymousJoinDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConferencesAnonymousJoinDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated without attaching, so bind receives the layout root itself. If
    // attachToParent is true, the root is added afterwards, which needs a non-null parent.
    View root = inflater.inflate(R.layout.conferences_anonymous_join_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConferencesAnonymousJoinDialogBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in the order error, join, link, nick, paste, and id is set before each one.
    // That order decides which ID is reported when several are missing.
    missingId: {
      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      id = R.id.join;
      OperationButton join = ViewBindings.findChildViewById(rootView, id);
      if (join == null) {
        break missingId;
      }

      id = R.id.link;
      EditText link = ViewBindings.findChildViewById(rootView, id);
      if (link == null) {
        break missingId;
      }

      id = R.id.nick;
      EditText nick = ViewBindings.findChildViewById(rootView, id);
      if (nick == null) {
        break missingId;
      }

      id = R.id.paste;
      ImageView paste = ViewBindings.findChildViewById(rootView, id);
      if (paste == null) {
        break missingId;
      }

      // The root is cast, not searched, so a root that is not a FrameLayout throws
      // ClassCastException even after every child was found.
      return new ConferencesAnonymousJoinDialogBinding((FrameLayout) rootView, error, join, link,
          nick, paste);
    }
    // For example, if error and join are present but link is absent, id holds R.id.link and the
    // message carries its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
