/*
 * Wraps the root LinearLayout of chat_message_call_record_block and keeps no child views, so a
 * binding only hands that root back through getRoot.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelmebex.talker.R;

/**
 * Binding for chat_message_call_record_block.
 */
public final class ChatMessageCallRecordBlockBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ChatMessageCallRecordBlockBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatMessageCallRecordBlockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatMessageCallRecordBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater take layout params from parent but
    // still return the inflated root. Attaching is then done by hand, so attachToParent true needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.chat_message_call_record_block, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatMessageCallRecordBlockBinding bind(@NonNull View rootView) {
    // The explicit check is needed because @NonNull is only an annotation and is not enforced at
    // run time.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // The cast throws ClassCastException if the view is not a LinearLayout.
    return new ChatMessageCallRecordBlockBinding((LinearLayout) rootView);
  }
}
