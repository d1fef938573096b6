/*
 * Gives typed access to the view_camera_effect_item layout: a CardView root with a progress bar,
 * an image, a name label and a selection view. inflate builds the tree and passes it to bind, and
 * bind can also take a root inflated elsewhere. bind stops at the first child it cannot find and
 * throws, so any binding it returns has all four fields set.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class ViewCameraEffectItemBinding implements ViewBinding {
  /**
   * bind casts the given root to CardView, so a layout with another root class fails with
   * ClassCastException.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ProgressBar busy;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TextView name;

  /**
   * Declared as plain View, so a widget of any class with this id is accepted.
   */
  @NonNull
  public final View selection;

  private ViewCameraEffectItemBinding(@NonNull CardView rootView, @NonNull ProgressBar busy,
      @NonNull ImageView image, @NonNull TextView name, @NonNull View selection) {
    this.rootView = rootView;
    this.busy = busy;
    this.image = image;
    this.name = name;
    this.selection = selection;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCameraEffectItemBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root's XML layout params are not resolved against a container, and the
    // view is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCameraEffectItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is always deferred to the check below; with attachToParent true and a null parent,
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.view_camera_effect_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCameraEffectItemBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its id.
    int id;
    // Lookups go busy, image, name, selection; if, say, image and selection are both absent, only
    // image is reported.
    missingId: {
      id = R.id.busy;
      ProgressBar busy = ViewBindings.findChildViewById(rootView, id);
      if (busy == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.selection;
      View selection = ViewBindings.findChildViewById(rootView, id);
      if (selection == null) {
        break missingId;
      }

      // Reached only when all four children were found.
      return new ViewCameraEffectItemBinding((CardView) rootView, busy, image, name, selection);
    }
    // The exception message carries the full resource name of the missing id, such as
    // com.pelmebex.talker:id/selection.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
