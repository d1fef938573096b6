/*
 * Binds a poll message layout's five child views to typed fields so callers can fill in the
 * question, answers, total votes and reactions without repeated lookups. inflate puts the layout's
 * views straight into the given parent and then binds against that parent, so the parent itself
 * becomes the root. bind checks each required child in a fixed order and stops at the first one
 * that is absent.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.NoScrollTextView;

public final class ViewChatPollMessageBinding implements ViewBinding {
  /**
   * Holds the parent passed to inflate, or whatever view bind received; it is never one of the
   * children looked up by ID.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout answers;

  @NonNull
  public final View answersDelimiter;

  @NonNull
  public final TextView question;

  @NonNull
  public final NoScrollTextView reactions;

  @NonNull
  public final TextView totalVotes;

  private ViewChatPollMessageBinding(@NonNull View rootView, @NonNull LinearLayout answers,
      @NonNull View answersDelimiter, @NonNull TextView question,
      @NonNull NoScrollTextView reactions, @NonNull TextView totalVotes) {
    this.rootView = rootView;
    this.answers = answers;
    this.answersDelimiter = answersDelimiter;
    this.question = question;
    this.reactions = reactions;
    this.totalVotes = totalVotes;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatPollMessageBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent is rejected here with the message "parent", because the views are attached
    // directly to it and it also serves as the root for bind.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent. Its return value is ignored
    // because bind runs on parent itself.
    inflater.inflate(R.layout.view_chat_poll_message, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewChatPollMessageBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the ID being tried, so after a break it names the first missing view. For
    // example, if question is absent, the checks stop there and reactions and totalVotes are never
    // looked up.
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

      id = R.id.reactions;
      NoScrollTextView reactions = ViewBindings.findChildViewById(rootView, id);
      if (reactions == null) {
        break missingId;
      }

      id = R.id.totalVotes;
      TextView totalVotes = ViewBindings.findChildViewById(rootView, id);
      if (totalVotes == null) {
        break missingId;
      }

      return new ViewChatPollMessageBinding(rootView, answers, answersDelimiter, question,
          reactions, totalVotes);
    }
    // getResourceName turns the numeric ID into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
