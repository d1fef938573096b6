/*
 * Binds the item_cardsheet_collapser layout. inflate creates the tree and calls bind, which
 * requires four children: a LinearLayout used as a button, an icon, a text view and a divider.
 * bind returns them with the LinearLayout root. The root is kept only privately and exposed
 * through getRoot. A child absent from the tree makes bind throw a NullPointerException carrying
 * that child's resource name.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ItemCardsheetCollapserBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout actionButton;

  @NonNull
  public final ImageView actionIcon;

  @NonNull
  public final TextView actionNameView;

  /**
   * Typed as plain View, so the lookup accepts whatever view class the layout places under this
   * id.
   */
  @NonNull
  public final View dividerView;

  private ItemCardsheetCollapserBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout actionButton, @NonNull ImageView actionIcon,
      @NonNull TextView actionNameView, @NonNull View dividerView) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.actionIcon = actionIcon;
    this.actionNameView = actionNameView;
    this.dividerView = dividerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCardsheetCollapserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCardsheetCollapserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false gives the root layout params from the parent.
    // Attaching happens separately, so attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_cardsheet_collapser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCardsheetCollapserBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the most recent lookup's id, so breaking out on a null result lets the code
    // below report exactly which child was missing. With actionButton and actionIcon present but
    // actionNameView absent, the message names actionNameView.
    missingId: {
      id = R.id.actionButton;
      LinearLayout actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.actionIcon;
      ImageView actionIcon = ViewBindings.findChildViewById(rootView, id);
      if (actionIcon == null) {
        break missingId;
      }

      id = R.id.actionNameView;
      TextView actionNameView = ViewBindings.findChildViewById(rootView, id);
      if (actionNameView == null) {
        break missingId;
      }

      id = R.id.dividerView;
      View dividerView = ViewBindings.findChildViewById(rootView, id);
      if (dividerView == null) {
        break missingId;
      }

      // The root is cast only here, after every lookup succeeded, so a non-LinearLayout root
      // surfaces as ClassCastException rather than the missing-id error.
      return new ItemCardsheetCollapserBinding((LinearLayout) rootView, actionButton, actionIcon,
          actionNameView, dividerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
