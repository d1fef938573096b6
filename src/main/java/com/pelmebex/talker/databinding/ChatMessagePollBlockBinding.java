/*
 * Keeps typed references to the poll block's question, answers container, delimiter and total
 * votes views. inflate creates the layout under an optional parent and passes the root to bind.
 * bind resolves all four children in order and either returns a binding or throws an error naming
 * the first missing ID. The answers field is a LinearLayout, so child views can be added to it
 * directly.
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

public final class ChatMessagePollBlockBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout answers;

  /**
   * Typed only as View, so any widget kind is accepted for the delimiter.
   */
  @NonNull
  public final View answersDelimiter;

  @NonNull
  public final TextView question;

  @NonNull
  public final TextView totalVotes;

  private ChatMessagePollBlockBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout answers, @NonNull View answersDelimiter, @NonNull TextView question,
      @NonNull TextView totalVotes) {
    this.rootView = rootView;
    this.answers = answers;
    this.answersDelimiter = answersDelimiter;
    this.question = question;
    this.totalVotes = totalVotes;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatMessagePollBlockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatMessagePollBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent to get layout params but never lets the inflater attach. A true
    // attachToParent adds the root below and requires a non-null parent.
    View root = inflater.inflate(R.layout.chat_message_poll_block, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatMessagePollBlockBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves the ID of the first absent child for the
    // error message below.
    missingId: {
      id = R.id.answers;
      LinearLayout answers = ViewBindings.findChildViewById(rootView, id);
      if (answers == null) {
        break missingId;
      }

      id = R.id.answersDelimiter;
      View answersDelimiter = ViewBindings.findChildViewById(rootView, id);
      if (answersDelimiter == null) {
        break missingId;
      }

      id = R.id.question;
      TextView question = ViewBindings.findChildViewById(rootView, id);
      if (question == null) {
        break missingId;
      }

      id = R.id.totalVotes;
      TextView totalVotes = ViewBindings.findChildViewById(rootView, id);
      if (totalVotes == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws.
      return new ChatMessagePollBlockBinding((LinearLayout) rootView, answers, answersDelimiter,
          question, totalVotes);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
