/*
 * Wraps the my_reaction_item layout, whose root is a single EmojiconTextView with no children to
 * look up. The inflate methods and bind all return a binding whose getRoot() is that view.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelmebex.talker.R;
import com.rockerhieu.emojicon.elements.EmojiconTextView;

public final class MyReactionItemBinding implements ViewBinding {
  @NonNull
  private final EmojiconTextView rootView;

  private MyReactionItemBinding(@NonNull EmojiconTextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public EmojiconTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static MyReactionItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MyReactionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.my_reaction_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MyReactionItemBinding bind(@NonNull View rootView) {
    // Without child lookups there is no id to report, so a null root is rejected with a plain
    // "rootView" message instead of the resource-name message used when a child is missing.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The only check on the root's type is this cast: a view of another class throws
    // ClassCastException.
    return new MyReactionItemBinding((EmojiconTextView) rootView);
  }
}
