/*
 * Gives typed access to the view_camera_selfie layout: a CardView root holding four image buttons,
 * a placeholder text, a BitmapView, and a TextureView. The inflate overloads build the tree and
 * call bind, and bind can also take a root inflated elsewhere. Seven of the eight child fields
 * come from id lookups. videoPreview is not looked up at all; it is the root itself, so it and
 * getRoot always return the same CardView.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

import ellevio.ui.elements.BitmapView;

public final class ViewCameraSelfieBinding implements ViewBinding {
  /**
   * Same object as videoPreview; bind fills both from the one root it is given.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final AppCompatImageButton camera;

  /**
   * The two change-camera buttons are separate views with distinct ids, and both must exist for
   * bind to succeed.
   */
  @NonNull
  public final AppCompatImageButton changeCameraAtTop;

  @NonNull
  public final AppCompatImageButton changeCameraInRow;

  @NonNull
  public final AppCompatImageButton mic;

  @NonNull
  public final TextView placeholder;

  @NonNull
  public final BitmapView previewTexture;

  /**
   * Holds the root CardView, not a child, and is never null once bind returns.
   */
  @NonNull
  public final CardView videoPreview;

  /**
   * Its type is the cast applied in bind, so a view of another class under R.id.videoSurface fails
   * there with ClassCastException.
   */
  @NonNull
  public final TextureView videoSurface;

  private ViewCameraSelfieBinding(@NonNull CardView rootView,
      @NonNull AppCompatImageButton camera, @NonNull AppCompatImageButton changeCameraAtTop,
      @NonNull AppCompatImageButton changeCameraInRow, @NonNull AppCompatImageButton mic,
      @NonNull TextView placeholder, @NonNull BitmapView previewTexture,
      @NonNull CardView videoPreview, @NonNull TextureView videoSurface) {
    this.rootView = rootView;
    this.camera = camera;
    this.changeCameraAtTop = changeCameraAtTop;
    this.changeCameraInRow = changeCameraInRow;
    this.mic = mic;
    this.placeholder = placeholder;
    this.previewTexture = previewTexture;
    this.videoPreview = videoPreview;
    this.videoSurface = videoSurface;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCameraSelfieBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's XML layout params are not resolved against a container, and the
    // view stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCameraSelfieBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching happens below, so attachToParent true with
    // a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.view_camera_selfie, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCameraSelfieBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its id.
    int id;
    // Lookups run in this fixed order, and only the first failure is reported. If both mic and
    // videoSurface are absent, the message names mic.
    missingId: {
      id = R.id.camera;
      AppCompatImageButton camera = ViewBindings.findChildViewById(rootView, id);
      if (camera == null) {
        break missingId;
      }

      id = R.id.changeCamera_atTop;
      AppCompatImageButton changeCameraAtTop = ViewBindings.findChildViewById(rootView, id);
      if (changeCameraAtTop == null) {
        break missingId;
      }

      id = R.id.changeCamera_inRow;
      AppCompatImageButton changeCameraInRow = ViewBindings.findChildViewById(rootView, id);
      if (changeCameraInRow == null) {
        break missingId;
      }

      id = R.id.mic;
      AppCompatImageButton mic = ViewBindings.findChildViewById(rootView, id);
      if (mic == null) {
        break missingId;
      }

      id = R.id.placeholder;
      TextView placeholder = ViewBindings.findChildViewById(rootView, id);
      if (placeholder == null) {
        break missingId;
      }

      id = R.id.previewTexture;
      BitmapView previewTexture = ViewBindings.findChildViewById(rootView, id);
      if (previewTexture == null) {
        break missingId;
      }

      // The root is used directly, without a lookup or null check, since it is the view that was
      // passed in. findChildViewById searches only below the root, so looking up the root's own id
      // would not find it.
      CardView videoPreview = (CardView) rootView;

      // This lookup comes after the previewTexture check, so a missing videoSurface is reported
      // only when all earlier children are present.
      id = R.id.videoSurface;
      TextureView videoSurface = ViewBindings.findChildViewById(rootView, id);
      if (videoSurface == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as videoPreview, because both fields
      // name the same CardView.
      return new ViewCameraSelfieBinding((CardView) rootView, camera, changeCameraAtTop,
          changeCameraInRow, mic, placeholder, previewTexture, videoPreview, videoSurface);
    }
    // id still holds the failed lookup; the unconditional videoPreview step never changes it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
