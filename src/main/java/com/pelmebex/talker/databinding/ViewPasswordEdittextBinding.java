/*
 * Wraps the password field layout, whose views are inflated directly into a caller-supplied
 * parent. That parent then serves as the binding's root, so there is no separate root view. bind
 * finds the edit text and the toggle image among the root's children and fails with an exception
 * if either is absent.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewPasswordEdittextBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AppCompatEditText passwordEdittextInput;

  @NonNull
  public final ImageView passwordEdittextToggle;

  private ViewPasswordEdittextBinding(@NonNull View rootView,
      @NonNull AppCompatEditText passwordEdittextInput,
      @NonNull ImageView passwordEdittextToggle) {
    this.rootView = rootView;
    this.passwordEdittextInput = passwordEdittextInput;
    this.passwordEdittextToggle = passwordEdittextToggle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPasswordEdittextBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The layout's views are added straight into parent and parent becomes the root, so a null
    // parent is rejected at once with the message "parent".
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent, which is why bind(parent)
    // can then find them as parent's children.
    inflater.inflate(R.layout.view_password_edittext, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewPasswordEdittextBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id holds the id being looked up, so a break leaves it at the missing view. For example, if
    // the input is found but the toggle is not, the exception names the resource for
    // R.id.password_edittext_toggle.
    missingId: {
      id = R.id.password_edittext_input;
      @Nullable AppCompatEditText passwordEdittextInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordEdittextInput == null) {
        break missingId;
      }

      id = R.id.password_edittext_toggle;
      @Nullable ImageView passwordEdittextToggle = ViewBindings.findChildViewById(rootView, id);
      if (passwordEdittextToggle == null) {
        break missingId;
      }

      return new ViewPasswordEdittextBinding(rootView, passwordEdittextInput,
          passwordEdittextToggle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
