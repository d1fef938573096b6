/*
 * Holds typed references to the join button and title of the video-call chat block layout, built
 * either by inflating that layout or by binding a view tree that already exists.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.OperationButton;

public final class ChatMessageVideocallBlockBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final OperationButton join;

  @NonNull
  public final TextView title;

  private ChatMessageVideocallBlockBinding(@NonNull LinearLayout rootView,
      @NonNull OperationButton join, @NonNull TextView title) {
    this.rootView = rootView;
    this.join = join;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatMessageVideocallBlockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatMessageVideocallBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false still lets the parent supply layout parameters; the view
    // is added only when asked. A null parent with attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.chat_message_videocall_block, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatMessageVideocallBlockBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in order, and each miss leaves the labeled block with id still holding the
    // absent view's id, so only the first missing view is reported.
    missingId: {
      id = R.id.join;
      OperationButton join = ViewBindings.findChildViewById(rootView, id);
      if (join == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ChatMessageVideocallBlockBinding((LinearLayout) rootView, join, title);
    }
    // getResourceName gives the full name, in the form package:id/entry, for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
