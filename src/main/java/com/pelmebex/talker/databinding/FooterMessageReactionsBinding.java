/*
 * Binds the footer_message_reactions layout, whose root is itself the reactions NoScrollTextView,
 * so there are no children to look up, and bind only checks for null and casts.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelmebex.talker.R;

import ellevio.ui.elements.NoScrollTextView;

public final class FooterMessageReactionsBinding implements ViewBinding {
  @NonNull
  private final NoScrollTextView rootView;

  /**
   * Same object as rootView; the binding exposes no other view.
   */
  @NonNull
  public final NoScrollTextView reactions;

  private FooterMessageReactionsBinding(@NonNull NoScrollTextView rootView,
      @NonNull NoScrollTextView reactions) {
    this.rootView = rootView;
    this.reactions = reactions;
  }

  @Override
  @NonNull
  public NoScrollTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static FooterMessageReactionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FooterMessageReactionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.footer_message_reactions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FooterMessageReactionsBinding bind(@NonNull View rootView) {
    // Without this check a null root would pass the cast, since casting null succeeds, and produce
    // a binding holding null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is not a NoScrollTextView.
    NoScrollTextView reactions = (NoScrollTextView) rootView;

    return new FooterMessageReactionsBinding((NoScrollTextView) rootView, reactions);
  }
}
