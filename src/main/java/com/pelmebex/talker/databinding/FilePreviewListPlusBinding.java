/*
 * Binds the file_preview_list_plus layout, a FrameLayout whose only required child is an
 * ImageFilterView preview; inflate builds the tree, and bind checks that the child is present
 * before wrapping it.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class FilePreviewListPlusBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageFilterView preview;

  private FilePreviewListPlusBinding(@NonNull FrameLayout rootView,
      @NonNull ImageFilterView preview) {
    this.rootView = rootView;
    this.preview = preview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FilePreviewListPlusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FilePreviewListPlusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching lets the parent supply layout parameters; a true attachToParent
    // needs a non-null parent for the addView below.
    View root = inflater.inflate(R.layout.file_preview_list_plus, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FilePreviewListPlusBinding bind(@NonNull View rootView) {
    int id;
    // With a single lookup, id always holds R.id.preview when control reaches the throw.
    missingId: {
      id = R.id.preview;
      ImageFilterView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the tree is not rooted at a FrameLayout.
      return new FilePreviewListPlusBinding((FrameLayout) rootView, preview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
