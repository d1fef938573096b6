/*
 * Binds the single text field of the view_new_poll_header layout, under a LinearLayout root, to a
 * final field through bind, which both inflate overloads call.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewNewPollHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatEditText textEdit;

  private ViewNewPollHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatEditText textEdit) {
    this.rootView = rootView;
    this.textEdit = textEdit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewNewPollHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewNewPollHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated against parent but never attached by the inflater. It is added by hand
    // below only when attachToParent is true, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.view_new_poll_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewNewPollHeaderBinding bind(@NonNull View rootView) {
    int id;
    // With one lookup the labelled block has two outcomes: either textEdit is found and a binding
    // is returned, or id is R.id.textEdit when the exception below is built.
    missingId: {
      id = R.id.textEdit;
      AppCompatEditText textEdit = ViewBindings.findChildViewById(rootView, id);
      if (textEdit == null) {
        break missingId;
      }

      return new ViewNewPollHeaderBinding((LinearLayout) rootView, textEdit);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
