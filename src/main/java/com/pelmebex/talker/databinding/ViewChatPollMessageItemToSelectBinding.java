/*
 * Wraps a poll answer choice whose whole layout is a single TextView, so the root and the answer
 * field are the same view and no child lookup is done.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelmebex.talker.R;

public final class ViewChatPollMessageItemToSelectBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView answer;

  private ViewChatPollMessageItemToSelectBinding(@NonNull TextView rootView,
      @NonNull TextView answer) {
    this.rootView = rootView;
    this.answer = answer;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatPollMessageItemToSelectBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and leaves the view detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatPollMessageItemToSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_chat_poll_message_item_to_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatPollMessageItemToSelectBinding bind(@NonNull View rootView) {
    // Nothing is searched for by ID, so the only check is for a null root. A root that is not a
    // TextView fails with ClassCastException at the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    TextView answer = (TextView) rootView;

    return new ViewChatPollMessageItemToSelectBinding((TextView) rootView, answer);
  }
}
