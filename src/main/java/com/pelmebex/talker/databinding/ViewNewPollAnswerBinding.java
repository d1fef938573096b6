/*
 * Binds the delete button, the delimiter view and the text field of the view_new_poll_answer
 * layout, under a RelativeLayout root, to final fields. The inflate overloads build the tree and
 * hand its root to bind. bind looks the children up once, in field order, and throws on the first
 * one that is missing.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewNewPollAnswerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView deleteButton;

  /**
   * Typed as plain View, so a view of any type with this ID passes the lookup.
   */
  @NonNull
  public final View delimiter;

  @NonNull
  public final AppCompatEditText textEdit;

  private ViewNewPollAnswerBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView deleteButton, @NonNull View delimiter,
      @NonNull AppCompatEditText textEdit) {
    this.rootView = rootView;
    this.deleteButton = deleteButton;
    this.delimiter = delimiter;
    this.textEdit = textEdit;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewNewPollAnswerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewNewPollAnswerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but without attaching lets the root take layout params from that
    // parent, while the caller decides whether to attach it.
    View root = inflater.inflate(R.layout.view_new_poll_answer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewNewPollAnswerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.deleteButton;
      ImageView deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.delimiter;
      View delimiter = ViewBindings.findChildViewById(rootView, id);
      if (delimiter == null) {
        break missingId;
      }

      id = R.id.textEdit;
      AppCompatEditText textEdit = ViewBindings.findChildViewById(rootView, id);
      if (textEdit == null) {
        break missingId;
      }

      // Reached only when all three lookups returned non-null. The root must also be a
      // RelativeLayout, or this cast throws ClassCastException.
      return new ViewNewPollAnswerBinding((RelativeLayout) rootView, deleteButton, delimiter,
          textEdit);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
