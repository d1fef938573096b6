/*
 * Binds the footer_message_bubble_incoming layout, a LinearLayout that carries an edited label, a
 * pinned-state icon and a time label. Inflation goes through bind, which resolves the children in
 * declaration order and exposes the root twice, as getRoot and as messageFooter. A missing child
 * stops binding with an exception naming its resource.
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

public final class FooterMessageBubbleIncomingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView isEdited;

  /**
   * Same object as rootView; both references point at the layout's root.
   */
  @NonNull
  public final LinearLayout messageFooter;

  @NonNull
  public final ImageView pinnedState;

  @NonNull
  public final TextView time;

  private FooterMessageBubbleIncomingBinding(@NonNull LinearLayout rootView,
      @NonNull TextView isEdited, @NonNull LinearLayout messageFooter,
      @NonNull ImageView pinnedState, @NonNull TextView time) {
    this.rootView = rootView;
    this.isEdited = isEdited;
    this.messageFooter = messageFooter;
    this.pinnedState = pinnedState;
    this.time = time;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FooterMessageBubbleIncomingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FooterMessageBubbleIncomingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only contributes layout parameters; attachToParent true with a null parent fails
    // at addView.
    View root = inflater.inflate(R.layout.footer_message_bubble_incoming, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FooterMessageBubbleIncomingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.is_edited;
      TextView isEdited = ViewBindings.findChildViewById(rootView, id);
      if (isEdited == null) {
        break missingId;
      }

      // The footer is the root itself, so it is taken by casting rather than by a child lookup,
      // and id is left unchanged because nothing here can be missing.
      LinearLayout messageFooter = (LinearLayout) rootView;

      id = R.id.pinned_state;
      ImageView pinnedState = ViewBindings.findChildViewById(rootView, id);
      if (pinnedState == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      return new FooterMessageBubbleIncomingBinding((LinearLayout) rootView, isEdited, messageFooter,
          pinnedState, time);
    }
    // id here is whichever of is_edited, pinned_state or time was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
