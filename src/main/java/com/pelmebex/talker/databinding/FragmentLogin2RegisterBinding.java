/*
 * Binds the register step of login, a FrameLayout root with a single circular progress button.
 * inflate loads the layout and calls bind, which looks that button up and throws with its resource
 * name if the layout lacks it.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.CircularProgressButton;

public final class FragmentLogin2RegisterBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CircularProgressButton loadingIndicator;

  private FragmentLogin2RegisterBinding(@NonNull FrameLayout rootView,
      @NonNull CircularProgressButton loadingIndicator) {
    this.rootView = rootView;
    this.loadingIndicator = loadingIndicator;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogin2RegisterBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root comes back detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLogin2RegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by hand below, so passing true with a null parent throws from addView.
    View root = inflater.inflate(R.layout.fragment_login2_register, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLogin2RegisterBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.loadingIndicator;
      CircularProgressButton loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      // The root must be a FrameLayout or the cast throws, even though the child was found.
      return new FragmentLogin2RegisterBinding((FrameLayout) rootView, loadingIndicator);
    }
    // With one lookup, the id reaching here is always loadingIndicator.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
