/*
 * Binds the use-link conference dialog: link and nick text fields, a paste icon, an error label,
 * join and join-as-guest buttons, and a nested camera selfie layout, all under a NestedScrollView
 * root. bind checks the seven ids in order, wraps the selfie container in a
 * ViewCameraSelfieBinding and builds the binding only once every lookup has succeeded. Otherwise
 * it throws, naming the first absent id.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.OperationButton;

public final class ConferencesUseLinkDialogBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView error;

  @NonNull
  public final OperationButton join;

  @NonNull
  public final OperationButton joinAsGuest;

  /**
   * Typed as AppCompatEditText, so the view under this id must be that class or a subclass, or the
   * lookup assignment fails.
   */
  @NonNull
  public final AppCompatEditText link;

  @NonNull
  public final AppCompatEditText nick;

  @NonNull
  public final ImageView paste;

  @NonNull
  public final ViewCameraSelfieBinding selfieView;

  private ConferencesUseLinkDialogBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView error, @NonNull OperationButton join,
      @NonNull OperationButton joinAsGuest, @NonNull AppCompatEditText link,
      @NonNull AppCompatEditText nick, @NonNull ImageView paste,
      @NonNull ViewCameraSelfieBinding selfieView) {
    this.rootView = rootView;
    this.error = error;
    this.join = join;
    this.joinAsGuest = joinAsGuest;
    this.link = link;
    this.nick = nick;
    this.paste = paste;
    this.selfieView = selfieView;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ConferencesUseLinkDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the returned root has no layout parameters until the caller
    // places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConferencesUseLinkDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.conferences_use_link_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConferencesUseLinkDialogBinding bind(@NonNull View rootView) {
    int id;
    // Example: with error, join and joinAsGuest present but link absent, id ends as R.id.link, and
    // nick, paste and the selfie container are not searched.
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

      id = R.id.joinAsGuest;
      OperationButton joinAsGuest = ViewBindings.findChildViewById(rootView, id);
      if (joinAsGuest == null) {
        break missingId;
      }

      id = R.id.link;
      AppCompatEditText link = ViewBindings.findChildViewById(rootView, id);
      if (link == null) {
        break missingId;
      }

      id = R.id.nick;
      AppCompatEditText nick = ViewBindings.findChildViewById(rootView, id);
      if (nick == null) {
        break missingId;
      }

      id = R.id.paste;
      ImageView paste = ViewBindings.findChildViewById(rootView, id);
      if (paste == null) {
        break missingId;
      }

      id = R.id.selfieView;
      // The selfie container is checked last; a missing container is reported by the message
      // below, while the nested bind runs only once the container exists.
      View selfieView = ViewBindings.findChildViewById(rootView, id);
      if (selfieView == null) {
        break missingId;
      }
      // Nested view lookups happen inside this call, so their failures surface from
      // ViewCameraSelfieBinding.bind rather than from the message in this method.
      ViewCameraSelfieBinding binding_selfieView = ViewCameraSelfieBinding.bind(selfieView);

      // The root must be a NestedScrollView, or this cast throws after every lookup has passed.
      return new ConferencesUseLinkDialogBinding((NestedScrollView) rootView, error, join,
          joinAsGuest, link, nick, paste, binding_selfieView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
